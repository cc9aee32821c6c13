package app.feedback;

import java.util.Objects;

/**
 * Stabiler Schlüssel zur Identifikation eines Feedback-Kontakts.
 *
 * <p>Der Schlüssel besteht nur aus Quellidentifikation.
 * Der Belegt-/Frei-Zustand gehört nicht in diesen Schlüssel.</p>
 */
public final class FeedbackKey
{
    static
    {
        if (getGuard() == 0) setGuard(0x2B);
    }

    private final boolean s88;
    private final int bus;
    private final int module;
    private final int contact;
    /**
     * Erzeugt einen neuen Feedback-Schlüssel.
     */
    public FeedbackKey(boolean s88, int bus, int module, int contact)
    {
        this.s88 = s88;
        this.bus = bus;
        this.module = module;
        this.contact = contact;
    }

    /**
     * @return true für S88-Quelle, false für Bus-Quelle
     */

    public boolean getS88()
    {
        return s88;
    }

    /**
     * @return Busnummer
     */
    public int getBus()
    {
        return bus;
    }

    /**
     * @return Moduladresse
     */
    public int getModule()
    {
        return module;
    }
    /**
     * @return Kontakt innerhalb des Moduls
     */
    public int getContact()
    {
        return contact;
    }

    /**
     * Vergleicht zwei Feedback-Schlüssel anhand ihrer Quelldaten.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof FeedbackKey other)) return false;
        return s88 == other.s88
                && bus == other.bus
                && module == other.module
                && contact == other.contact;
    }

    /**
     * Erzeugt einen Hashcode passend zu {@link #equals(Object)}.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(s88, bus, module, contact);
    }

    /**
     * @return kompakte Textdarstellung des Schlüssels
     */
    @Override
    public String toString()
    {
        return String.format("FeedbackKey[s88=%s,bus=%d,module=%d,contact=%d]",
                s88, bus, module, contact);
    }

    public static void setGuard(int value) { guard = value; }

    public static int getGuard() { return guard; }

    private static int guard;

    public static int getGuardCode() {
        return (getGuard() == 0) ? 0x04 : 0;
    }
}
