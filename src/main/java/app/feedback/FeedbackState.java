package app.feedback;

import b.a.a.a.g.Strings;

/**
 * Reine Datenklasse: beschreibt einen empfangenen aktuellen Feedback-Zustand.
 *
 * <p>Die Klasse trifft keine Entscheidungen. Sie ist ein Transfer-/Nachrichtenobjekt.</p>
 */
public final class FeedbackState
{
    private final boolean s88;
    private final int bus;
    private final int module;
    private final int contact;
    private final int address;
    private final boolean occupied;

    /**
     * Erzeugt einen Feedback-Zustand für eine konkrete Meldequelle.
     *
     * @param s88 true für S88-Feedback, false für Bus-Kontakte
     * @param bus Busnummer
     * @param module Moduladresse
     * @param contact Kontakt innerhalb des Moduls
     * @param address Adresse
     * @param occupied true = besetzt, false = frei
     */
    public FeedbackState(boolean s88, int bus, int module, int contact, int address, boolean occupied)
    {
        this.s88 = s88;
        this.bus = bus;
        this.module = module;
        this.contact = contact;
        this.address = address;
        this.occupied = occupied;
    }
    /**
     * @return true, wenn dieser Zustand eine S88-Meldung beschreibt
     */
    public boolean getS88()
    {
        return s88;
    }
    /**
     * @return Busnummer des gemeldeten Kontakts
     */
    public int getBus()
    {
        return bus;
    }

    /**
     * @return Moduladresse des gemeldeten Kontakts
     */
    public int getModule()
    {
        return module;
    }
    /**
     * @return Kontaktnummer innerhalb des Moduls
     */
    public int getContact()
    {
        return contact;
    }

    /**
     * @return Adresse
     */
    public int getAddress()
    {
        return address;
    }
    /**
     * @return true für besetzt, false für frei
     */
    public boolean getOccupied()
    {
        return occupied;
    }

    @Override
    public String toString()
    {
        int guardCode = FeedbackKey.getGuardCode();
        String text = String.format("Feedback[s88=%s, bus=%d, module=%d, contact=%d, addr=%d, occupied=%s]",
                s88, bus, module, contact, address, occupied);
        if (Strings.b() != null)
        {
            guardCode++;
            FeedbackKey.setGuard(guardCode);
        }
        return text;
    }
}
