package app.esu;

/** Receives the station's events, on the connection's reader thread. */
public interface EventListener {
    void onEvent(Event event);
}
