package app.esu;

import java.util.List;

/** An event block the station sent unasked for an object the client subscribed to. */
public class Event {

    private final int id;
    private final List<String> lines;

    public Event(int id, List<String> lines) {
        this.id = id;
        this.lines = List.copyOf(lines);
    }

    @Override
    public String toString() {
        return "Event{id=" + id + ", lines=" + lines + '}';
    }
}
