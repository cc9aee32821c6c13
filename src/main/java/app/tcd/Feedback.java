package app.tcd;

/** A feedback of a switchboard import. */
public record Feedback(String name) { }
