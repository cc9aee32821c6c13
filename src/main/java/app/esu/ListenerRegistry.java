/*
 * Keeps a thread-safe list of event listeners and delivers each event to all of them in
 * registration order. Null listeners are ignored on both add and remove.
 */
package app.esu;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerRegistry {

    /**
     * CopyOnWriteArrayList lets fire iterate over a snapshot, so listeners can be added or
     * removed, even from inside onEvent, without a ConcurrentModificationException.
     */
    private final List<EventListener>
            listeners =
            new CopyOnWriteArrayList<>();

    public void addListener(
            EventListener listener
    ) {

        if (listener != null) {

            // Duplicates are allowed. A listener added twice is called twice, and remove drops
            // only one copy.
            listeners.add(
                    listener
            );
        }
    }

    public void removeListener(
            EventListener listener
    ) {

        if (listener != null) {

            listeners.remove(
                    listener
            );
        }
    }

    public void fire(
            Event event
    ) {

        for (EventListener listener
                : listeners) {

            // An exception from one listener is printed and swallowed, so the remaining listeners
            // still receive the event.
            try {

                listener.onEvent(
                        event
                );

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }
}
