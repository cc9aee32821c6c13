package app.tcd;

/** A route of a switchboard import. */
public record Route(String name) { }
