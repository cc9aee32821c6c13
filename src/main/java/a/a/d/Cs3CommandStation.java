/*
 * Adapts a Cs3Client to the CommandStation contract. Most commands are forwarded unchanged, while
 * data reads copy the client's records into the command-station types, skip null entries and
 * translate between AccessoryProtocol and AccessoryDecoderType. Listeners of this API are wrapped
 * in client-side lambdas, and two maps remember each wrapper so that the same one can later be
 * detached. Locomotive commands rebuild a LocomotiveDefinition from the Locomotive on every call.
 */
package a.a.d;

import app.catalog.Cs3Client;
import app.catalog.accessory.AccessoryEvent;
import app.catalog.accessory.AccessoryEventListener;
import app.elrivo.catalog.feedback.FeedbackRecord;
import app.feedback.FeedbackEventListener;
import app.feedback.FeedbackEventRecord;
import app.locomotive.LocomotiveDefinition;
import app.locomotive2.AccessoryDecoderType;

import a.a.l.AccessoryProtocol;
import a.a.l.Locomotive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cs3CommandStation implements CommandStation {

    private final Cs3Client cs3Client;
    /**
     * Keys are the caller's listeners and values the adapters registered on the client's feedback
     * channel; this map is the only link between them, so removal depends on it, and keys are
     * matched by HashMap equality.
     */
    private final Map<CommandStationFeedbackListener, FeedbackEventListener> feedbackListenerAdapters = new HashMap<>();
    /**
     * Same role for accessory listeners and the adapters registered on the client's accessory
     * listener list.
     */
    private final Map<CommandStationAccessoryListener, AccessoryEventListener> accessoryListenerAdapters = new HashMap<>();

    public Cs3CommandStation(Cs3Client cs3Client) {
        this.cs3Client = cs3Client;
    }

    @Override
    public String getHost() {
        return cs3Client.getHost();
    }

    @Override
    public int getPort() {
        return cs3Client.getPort();
    }

    @Override
    public void shutdown() {
        cs3Client.disconnect();
    }

    @Override
    public void go() {
        cs3Client.go();
    }

    @Override
    public void logImportedAccessorySummary() {
        cs3Client.logImportedAccessorySummary();
    }

    @Override
    public void logCalculatedUids() {
        cs3Client.logCalculatedUids();
    }

    @Override
    public void pulseTurntableTrack(int turntableUid, int track, int port, int value) {
        // Overriding this also makes the interface's default pulseTurntableNextStep usable, since
        // that default calls this method.
        cs3Client.pulseTurntableTrack(turntableUid, track, port, value);
    }

    @Override
    public void stop() {
        cs3Client.stop();
    }

    @Override
    public void resyncAllFeedbackStates() {
        cs3Client.resyncAllFeedbackStates();
    }

    @Override
    public List<Locomotive> getImportedLocomotives() {
        // A fresh list is built on each call by converting every LocomotiveDefinition through
        // Locomotive.fromCs3, so changes to the returned list do not reach the client.
        List<Locomotive> result = new ArrayList<>();

        for (LocomotiveDefinition locomotive : cs3Client.getImportedLocomotives()) {
            result.add(Locomotive.fromCs3(locomotive));
        }

        return result;
    }

    @Override
    public List<CommandStationFeedbackDefinition> getCommandStationFeedbackDefinitions() {
        List<CommandStationFeedbackDefinition> result = new ArrayList<>();

        // Null records are skipped, so the result may be shorter than the client's list.
        for (FeedbackRecord feedback : cs3Client.getFeedbackRecords()) {
            if (feedback == null) {
                continue;
            }

            // Definitions built here never carry occupancy; the current state is reported through
            // the converted feedback events instead.
            result.add(new CommandStationFeedbackDefinition(
                    feedback.getId(),
                    feedback.getName(),
                    feedback.isS88(),
                    feedback.getBus(),
                    feedback.getModule(),
                    feedback.getContact(),
                    feedback.getBlockName(),
                    null
            ));
        }

        return result;
    }

    @Override
    public void addAccessoryListener(CommandStationAccessoryListener listener) {
        if (listener == null) {
            return;
        }

        // A listener that is already registered is ignored, so adding it twice does not produce
        // duplicate callbacks.
        if (accessoryListenerAdapters.containsKey(listener)) {
            return;
        }

        // The adapter converts each client event and calls the listener only when conversion
        // yields a value; toCommandStationAccessoryEvent returns null for a null event.
        AccessoryEventListener adapter = event -> {
            CommandStationAccessoryEvent convertedEvent = toCommandStationAccessoryEvent(event);
            if (convertedEvent != null) {
                listener.onAccessoryEvent(convertedEvent);
            }
        };

        // removeAccessoryListener needs this exact instance, since a new lambda wrapping the same
        // listener would be a different object.
        accessoryListenerAdapters.put(listener, adapter);
        cs3Client.addAccessoryListener(adapter);
    }

    @Override
    public void removeAccessoryListener(CommandStationAccessoryListener listener) {
        if (listener == null) {
            return;
        }

        // remove both looks up and forgets the adapter; an unknown listener yields null, and
        // nothing is detached.
        AccessoryEventListener adapter = accessoryListenerAdapters.remove(listener);

        if (adapter != null) {
            cs3Client.removeAccessoryListener(adapter);
        }
    }

    @Override
    public void addFeedbackStateListener(CommandStationFeedbackListener listener) {
        if (listener == null) {
            return;
        }

        // Duplicate registrations are ignored, as for accessory listeners.
        if (feedbackListenerAdapters.containsKey(listener)) {
            return;
        }

        // Events without a record convert to null and are not delivered.
        FeedbackEventListener adapter = event -> {
            CommandStationFeedbackEvent convertedEvent = toCommandStationFeedbackEvent(event);
            if (convertedEvent != null) {
                listener.onFeedbackStateChange(convertedEvent);
            }
        };

        feedbackListenerAdapters.put(listener, adapter);
        // Feedback adapters are attached to the client's feedback channel rather than to the
        // client itself, and removal below uses the same channel.
        cs3Client.getFeedbackChannel().addListener(adapter);
    }

    @Override
    public void removeFeedbackStateListener(CommandStationFeedbackListener listener) {
        if (listener == null) {
            return;
        }

        FeedbackEventListener adapter = feedbackListenerAdapters.remove(listener);

        if (adapter != null) {
            cs3Client.getFeedbackChannel().removeListener(adapter);
        }
    }

    @Override
    public void setLocomotiveSpeed(Locomotive locomotive, int speedSteps) {
        // Each call builds a new LocomotiveDefinition from the Locomotive; a null locomotive
        // throws IllegalArgumentException before anything is sent.
        cs3Client.setLocomotiveSpeed(toCs3Locomotive(locomotive), speedSteps);
    }

    @Override
    public void setLocomotiveDirection(Locomotive locomotive, int direction) {
        cs3Client.setLocomotiveDirection(toCs3Locomotive(locomotive), direction);
    }

    @Override
    public void stopLocomotive(Locomotive locomotive) {
        cs3Client.stopLocomotive(toCs3Locomotive(locomotive));
    }

    @Override
    public void pulseAccessory(
            int accessoryId,
            int port1,
            int setCommand,
            int port2,
            int pulseDurationMillis
    ) {
        cs3Client.pulseAccessory(accessoryId, port1, setCommand, port2, pulseDurationMillis);
    }

    @Override
    public void releaseAccessory(
            int accessoryId,
            int port1,
            int releaseCommand,
            int port2,
            int pulseDurationMillis
    ) {
        cs3Client.releaseAccessory(accessoryId, port1, releaseCommand, port2, pulseDurationMillis);
    }

    @Override
    public Integer calculateCs3Uid(int accessoryAddress, AccessoryProtocol protocol) {
        // The protocol is translated first, so a null protocol becomes
        // AccessoryDecoderType.UNKNOWN and is still passed to calculateUid.
        return cs3Client.calculateUid(accessoryAddress, toCs3Protocol(protocol));
    }

    @Override
    public void setLocomotiveFunction(Locomotive locomotive, int functionNumber, boolean activate) {
        cs3Client.setLocomotiveFunction(toCs3Locomotive(locomotive), functionNumber, activate);
    }

    @Override
    public List<CommandStationAccessoryDefinition> getImportedAccessories() {
        List<CommandStationAccessoryDefinition> result = new ArrayList<>();

        // Each copy gets its protocol mapped back by fromCs3Protocol, so a decoder type other than
        // DCC, MOTOROLA or MFX ends up as a null protocol.
        for (var accessory : cs3Client.getImportedAccessories()) {
            if (accessory == null) {
                continue;
            }

            result.add(new CommandStationAccessoryDefinition(
                    accessory.getUid(),
                    accessory.getName(),
                    fromCs3Protocol(accessory.getProtocol()),
                    accessory.getPosition()
            ));
        }

        return result;
    }

    @Override
    public List<CommandStationBooster> getBoosters() {
        List<CommandStationBooster> result = new ArrayList<>();

        for (var booster : cs3Client.getBoosters()) {
            if (booster == null) {
                continue;
            }

            result.add(new CommandStationBooster(
                    booster.getUid(),
                    booster.getName()
            ));
        }

        return result;
    }

    @Override
    public List<CommandStationBoosterStatus> getBoosterStatusSnapshot() {
        List<CommandStationBoosterStatus> result = new ArrayList<>();

        // Each status is copied with its uid, device name, channel, value and timestamp, as the
        // client holds them at the time of the call.
        for (var status : cs3Client.getBoosterStatusSnapshot()) {
            if (status == null) {
                continue;
            }

            result.add(new CommandStationBoosterStatus(
                    status.getUid(),
                    status.getDeviceName(),
                    status.getChannel(),
                    status.getValue(),
                    status.getTimestampMillis()
            ));
        }

        return result;
    }

    @Override
    public void requestBoosterStatusRefresh() {
        cs3Client.requestBoosterStatusRefresh();
    }

    @Override
    public Integer getDiscoveredTurntableCommandUid() {
        return cs3Client.getDiscoveredTurntableCommandUid();
    }

    @Override
    public void pulseTurntableStep(int uid, boolean next) {
        cs3Client.pulseTurntableStep(uid, next);
    }

    @Override
    public void setBoosterPower(int boosterUid, boolean on) {
        if (cs3Client == null) return;

        cs3Client.setBoosterPower(boosterUid, on);
    }

    /**
     * Copies uid, port, state and the two extra values one for one; only a null event returns
     * null, which the adapter then drops.
     */
    private CommandStationAccessoryEvent toCommandStationAccessoryEvent(AccessoryEvent event) {
        if (event == null) {
            return null;
        }

        return new CommandStationAccessoryEvent(
                event.getUid(),
                event.getPort(),
                event.getState(),
                event.getExtra6(),
                event.getExtra7()
        );
    }

    /**
     * Events without a record are dropped. Id, name, the whole address (s88, bus, module,
     * contact) and occupancy are forwarded.
     */
    private CommandStationFeedbackEvent toCommandStationFeedbackEvent(FeedbackEventRecord event) {
        if (event == null || event.getRecord() == null) {
            return null;
        }

        return new CommandStationFeedbackEvent(
                event.getRecord().getId(),
                event.getRecord().getName(),
                event.getRecord().isS88(),
                event.getRecord().getBus(),
                event.getRecord().getModule(),
                event.getRecord().getContact(),
                event.getOccupied()
        );
    }

    private AccessoryDecoderType toCs3Protocol(AccessoryProtocol protocol) {
        if (protocol == null) {
            return AccessoryDecoderType.UNKNOWN;
        }

        // A switch expression without a default must cover every AccessoryProtocol constant, so
        // adding a constant will not compile until it is mapped here.
        return switch (protocol) {
            case DCC -> AccessoryDecoderType.DCC;
            case MM -> AccessoryDecoderType.MOTOROLA;
            case MFX -> AccessoryDecoderType.MFX;
        };
    }

    private AccessoryProtocol fromCs3Protocol(AccessoryDecoderType protocol) {
        if (protocol == null) {
            return null;
        }

        // MM and MOTOROLA map to each other, so DCC, MM and MFX survive a round trip through
        // toCs3Protocol; UNKNOWN or any other decoder type returns null.
        return switch (protocol) {
            case DCC -> AccessoryProtocol.DCC;
            case MOTOROLA -> AccessoryProtocol.MM;
            case MFX -> AccessoryProtocol.MFX;
            default -> null;
        };
    }

    private LocomotiveDefinition toCs3Locomotive(Locomotive locomotive) {
        if (locomotive == null) {
            throw new IllegalArgumentException("locomotive must not be null");
        }

        // The definition is built from the Locomotive's current getter values, so speed, direction
        // and reverse reflect the Locomotive at the time of the command; arguments must follow the
        // constructor's order, because swapped arguments of the same type would still compile.
        return new LocomotiveDefinition(
                locomotive.getName(),
                locomotive.getType(),
                locomotive.getGauge(),
                locomotive.getCabin(),
                locomotive.getPolarity(),
                locomotive.getDirection(),
                locomotive.getDescription(),
                locomotive.getComment(),
                locomotive.getInterfaceName(),
                locomotive.getAddress(),
                locomotive.getProtocol(),
                locomotive.getSpeedSteps(),
                locomotive.getLengthCm(),
                locomotive.getImageFile(),
                locomotive.getFunctionCount(),
                locomotive.getUid(),
                locomotive.getDisplayName(),
                locomotive.getIcon(),
                locomotive.getMaxSpeed(),
                locomotive.getCurrentSpeed(),
                locomotive.getVolume(),
                locomotive.isReverse(),
                locomotive.getMfxUid(),
                locomotive.getRawType()
        );
    }
}
