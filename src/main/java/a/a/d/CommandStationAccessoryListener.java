/*
 * Callback that receives accessory replies as CommandStationAccessoryEvent objects.
 */
package a.a.d;

public interface CommandStationAccessoryListener {
    void onAccessoryEvent(CommandStationAccessoryEvent event);
}
