/*
 * Callback that receives feedback contact changes as CommandStationFeedbackEvent objects.
 */
package a.a.d;

public interface CommandStationFeedbackListener {
    void onFeedbackStateChange(CommandStationFeedbackEvent event);
}
