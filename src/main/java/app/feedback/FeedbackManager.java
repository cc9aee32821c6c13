package app.feedback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import b.a.a.a.g.Strings;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Verwaltet die aktuellen Feedback-Zustände und meldet Änderungen an Listener.
 *
 * <p>Diese Klasse hält den aktuellen Kontaktzustand im Speicher:</p>
 *
 * <ul>
 *   <li>eingehende S88-Meldungen werden nur als Zustand verarbeitet</li>
 *   <li>eingehende Bus-Kontaktmeldungen werden nur als Zustand verarbeitet</li>
 * </ul>
 */
public class FeedbackManager
{
    private static final Logger log = LogManager.getLogger(FeedbackManager.class);

    /**
     * Speicher aktueller Feedback-Zustände.
     */
    private final Map<FeedbackKey, Boolean> states = new HashMap<>();

    /**
     * Registrierte Beobachter für Feedback-Änderungen. Copy-on-write, weil Meldungen auf einem
     * anderen Thread eintreffen können als dem, der Listener an- und abmeldet.
     */
    private final List<FeedbackEventListener> listeners = new CopyOnWriteArrayList<>();

    public boolean isOccupied(FeedbackKey key)
    {
        if (key == null)
            return false;

        return Boolean.TRUE.equals(states.get(key));
    }
    /**
     * Registriert einen Listener, um Zustandsänderungen zu erhalten.
     */
    public void addListener(FeedbackEventListener listener)
    {
        if (listener != null && !listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    /**
     * Entfernt einen zuvor registrierten Listener.
     */
    public void removeListener(FeedbackEventListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Liefert den aktuellen Zustand eines Kontakts.
     *
     * @param key Schlüssel des gesuchten Kontakts
     * @return true = besetzt, false = frei, null = unbekannt
     */
    public Boolean getState(FeedbackKey key)
    {
        return states.get(key);
    }

    /**
     * Liefert den aktuellen Zustand anhand einzelner Quellfelder.
     */
    public Boolean getStateOf(boolean s88, int bus, int module, int contact)
    {
        return states.get(new FeedbackKey(s88, bus, module, contact));
    }

    /**
     * @return alle bekannten Kontaktschlüssel als unveränderliche Ansicht
     */
    public Set<FeedbackKey> getKeys()
    {
        return Collections.unmodifiableSet(states.keySet());
    }

    /**
     * Aktualisiert den Zustand eines Schlüssels ohne Listener zu informieren.
     *
     * @return true, wenn sich der Wert tatsächlich geändert hat
     */
    public boolean updateState(FeedbackKey key, boolean occupied)
    {
        Boolean oldState = states.get(key);
        boolean changed = oldState == null || oldState != occupied;
        states.put(key, occupied);
        return changed;
    }
    /**
     * Speichert eine neue Feedback-Meldung und erzeugt einen Ereignis-Record.
     */
    public FeedbackEventRecord handleFeedback(FeedbackState state)
    {
        int guard = FeedbackKey.getGuard();

        FeedbackKey key = new FeedbackKey(
                state.getS88(),
                state.getBus(),
                state.getModule(),
                state.getContact());

        Boolean previous = states.get(key);
        boolean occupied = state.getOccupied();

        FeedbackEventRecord record = new FeedbackEventRecord(state, previous, occupied);
        states.put(key, occupied);

        if (record.isChanged())
        {
            log.info("STATE CHANGE: {}", record);
            notifyListeners(record);
            if (guard != 0) return record;
            Strings.b("");
        }

        log.debug("No state change for {}", key);
        return record;
    }

    /**
     * Informiert registrierte Listener, dass ein Zustand geändert wurde.
     */
    private void notifyListeners(FeedbackEventRecord record)
    {
        int guard = FeedbackKey.getGuard();
        for (FeedbackEventListener listener : listeners)
        {
            try
            {
                listener.onFeedbackEvent(record);
            }
            catch (Exception e)
            {
                log.error("Error in FeedbackStateListener", e);
            }
            if (guard == 0) break;
        }
    }
}
