/*
 * Reads the configured command station type from AppSettings and builds the matching
 * CommandStation. For a CS3 it creates the client, runs its imports and starts listening before
 * wrapping it in Cs3CommandStation, so the returned station is already connected and populated.
 * Every other outcome, including a missing type, ends in an exception.
 */
package a.a.d;

import app.catalog.Cs3Client;
import app.elrivo.home.AppSettings;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CommandStationFactory {

    private static final Logger log = LogManager.getLogger(CommandStationFactory.class);

    private CommandStationFactory() {
    }

    /**
     * Settings are loaded fresh on each call, and the type is trimmed and upper-cased, so " cs3 "
     * selects the same branch as "CS3". A null or blank type fails before the switch is reached.
     */
    public static CommandStation createFromConfig() throws Exception {
        AppSettings settings = AppSettings.load();
        String type = settings.getCommandStationType();

        if (type == null || type.trim().isEmpty()) {
            throw new IllegalStateException("No command station type configured.");
        }

        String normalizedType = type.trim().toUpperCase();

        log.info("[RK-COMMAND-STATION-FACTORY] configured command station type={}", normalizedType);

        return switch (normalizedType) {
            case "CS3" -> createCs3FromConfig(settings);
            case "ESU" -> createEsuFromConfig(settings);
            case "NONE" -> throw new IllegalStateException("No command station configured.");
            default -> throw new IllegalStateException("Unsupported command station type: " + normalizedType);
        };
    }

    private static CommandStation createCs3FromConfig(AppSettings settings) throws Exception {
        log.info(
                "[RK-COMMAND-STATION-FACTORY] creating CS3 command station host={} port={}",
                settings.getCs3Host(),
                settings.getCs3Port()
        );

        // All imports run first and startListening runs last, so the wrapper built below is handed
        // a client whose data is already loaded.
        Cs3Client client = Cs3Client.create();

        client.loadLocomotives();
        client.loadAccessories();
        client.loadFeedback();
        client.logCalculatedUids();
        client.loadBoosters();

        client.startListening();

        return new Cs3CommandStation(client);
    }

    private static CommandStation createEsuFromConfig(AppSettings settings) {
        log.info(
                "[RK-COMMAND-STATION-FACTORY] ESU selected host={} port={}",
                settings.getEsuHost(),
                settings.getEsuPort()
        );

        throw new UnsupportedOperationException(
                "ESU ECoS support is not implemented yet. " +
                        "Selected host=" + settings.getEsuHost() +
                        " port=" + settings.getEsuPort()
        );
    }
}
