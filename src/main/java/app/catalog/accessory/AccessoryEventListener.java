package app.catalog.accessory;

/**
 * Receives the accessory replies of a command station.
 */
public interface AccessoryEventListener {
    void onAccessoryEvent(AccessoryEvent event);
}
