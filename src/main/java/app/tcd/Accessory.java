package app.tcd;

/** An accessory of a switchboard import. */
public record Accessory(String name) { }
