package app.tcd;

/** A locomotive of a switchboard import. */
public record Locomotive2(String name) { }
