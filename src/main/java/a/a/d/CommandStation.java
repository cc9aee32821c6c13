/*
 * Defines what a model-railway command station backend offers the rest of the program: connection
 * details, global go/stop and shutdown, imported locomotive, accessory, feedback and booster data,
 * listener registration for accessory and feedback events, and commands for locomotives,
 * accessories, boosters and turntables. Logging and turntable methods have defaults, so an
 * implementation overrides only what its hardware supports, and the turntable defaults throw
 * UnsupportedOperationException.
 */
package a.a.d;

import a.a.l.AccessoryProtocol;
import a.a.l.Locomotive;

import java.util.List;

public interface CommandStation {
    String getHost();

    int getPort();

    void shutdown();

    void go();
    void stop();
    void resyncAllFeedbackStates();

    List<Locomotive> getImportedLocomotives();
    List<CommandStationFeedbackDefinition> getCommandStationFeedbackDefinitions();
    List<CommandStationAccessoryDefinition> getImportedAccessories();

    void addAccessoryListener(CommandStationAccessoryListener listener);
    void removeAccessoryListener(CommandStationAccessoryListener listener);

    void addFeedbackStateListener(CommandStationFeedbackListener listener);
    void removeFeedbackStateListener(CommandStationFeedbackListener listener);

    void setLocomotiveSpeed(Locomotive locomotive, int speed);
    void setLocomotiveDirection(Locomotive locomotive, int direction);
    void stopLocomotive(Locomotive locomotive);

    void pulseAccessory(int uid, int port, int value, int port2, int runtime);
    void releaseAccessory(int uid, int port, int value, int port2, int runtime);

    Integer calculateCs3Uid(int centralAddress, AccessoryProtocol protocol);

    void setLocomotiveFunction(Locomotive locomotive, int functionIndex, boolean on);

    List<CommandStationBooster> getBoosters();
    List<CommandStationBoosterStatus> getBoosterStatusSnapshot();
    void requestBoosterStatusRefresh();

    default void logImportedAccessorySummary() {
        // default: no-op
    }

    default void logCalculatedUids() {
        // default: no-op
    }

    default void pulseTurntableTrack(int uid, int track, int port, int value) {
        throw new UnsupportedOperationException("Turntable commands not supported by this command station");
    }

    /**
     * Null means no turntable command UID is known, so callers must check before using the result.
     */
    default Integer getDiscoveredTurntableCommandUid() {
        return null;
    }

    /**
     * Sends track value 1 through pulseTurntableTrack, so this works exactly where that method is
     * overridden and otherwise throws the same exception.
     */
    default void pulseTurntableNextStep(int uid, int port, int value) {
        pulseTurntableTrack(uid, 0x0001, port, value); // next step
    }

    default void pulseTurntableStep(int uid, boolean next) {
        throw new UnsupportedOperationException("Turntable step not supported");
    }

    void setBoosterPower(int boosterUid, boolean on);
}
