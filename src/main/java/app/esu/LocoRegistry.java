/*
 * Caches the controller's locomotive list so callers can address a locomotive by protocol and
 * address instead of by object id. refreshLocomotives rebuilds two indexes from the ESUClient
 * listing, one by object id and one by a normalized protocol:address key, and subscribes to each
 * object. The control methods resolve the key to an id through requireLocomotive, which reloads
 * the list once on a miss, and then delegate to the client's LocoControl. The index maps are read
 * and written only inside synchronized methods.
 */
package app.esu;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocoRegistry
        implements Closeable {

    /**
     * Owned by the registry: created in the constructor and closed by close().
     */
    private final ESUClient connection;

    /**
     * LinkedHashMap keeps the listing order, so getLocomotives returns locomotives in the order
     * listLocomotives produced them.
     */
    private final Map<Integer, Locomotive2>
            locosById =
            new LinkedHashMap<>();

    /**
     * Keyed by locoKey, for example "DCC:714". Locomotives without an address are absent here and
     * can only be found by id. When two locomotives share a key, the later one in the listing
     * wins.
     */
    private final Map<String, Locomotive2>
            locosByKey =
            new LinkedHashMap<>();

    public LocoRegistry(
            String host,
            int port,
            int timeoutMs
    ) {
        this.connection =
                new ESUClient(
                        host,
                        port,
                        timeoutMs
                );

        // Every client event is printed with an [ESU-EVENT] prefix for the registry's lifetime,
        // because this listener is never removed.
        this.connection.addEventListener(
                event ->
                        System.out.println(
                                "[ESU-EVENT] "
                                        + event
                        )
        );
    }

    public void connect()
            throws IOException {

        connection.connect();

        // Object id 1 is subscribed first, and each locomotive is subscribed later during the
        // refresh.
        connection.getSubscriptions()
                  .subscribe(1);

        refreshLocomotives();
    }

    public Response getVersion()
            throws IOException {

        return connection.getVersion();
    }

    public Response getSystemState()
            throws IOException {

        return connection.getStatus()
                         .getSystemState();
    }

    public Response getRunState()
            throws IOException {

        return connection.getStatus()
                         .getRunState();
    }

    public Response getPowerState()
            throws IOException {

        return connection.getStatus()
                         .getPowerState();
    }

    /**
     * Both maps are cleared only after listLocomotives returns, so a failed listing leaves the
     * previous cache intact. An IOException from a subscribe call inside the loop leaves the maps
     * partly rebuilt. Subscriptions are sent on every refresh, including for locomotives seen
     * before.
     */
    public synchronized List<Locomotive2>
    refreshLocomotives()
            throws IOException {

        List<LocoInfo> infos =
                connection.listLocomotives();

        locosById.clear();

        locosByKey.clear();

        for (LocoInfo info : infos) {

            Locomotive2 loco =
                    new Locomotive2(info);

            locosById.put(
                    loco.getId(),
                    loco
            );

            // A null address skips only the key index, so the locomotive stays reachable by id.
            if (loco.getAddress() != null) {

                locosByKey.put(
                        locoKey(
                                loco.getProtocol(),
                                loco.getAddress()
                        ),
                        loco
                );
            }

            connection.getSubscriptions()
                      .subscribe(loco.getId());
        }

        return getLocomotives();
    }

    public synchronized List<Locomotive2>
    getLocomotives() {

        // Returns a copy, so later refreshes do not change a list a caller already holds.
        return Collections.unmodifiableList(
                new ArrayList<>(
                        locosById.values()
                )
        );
    }

    public synchronized Locomotive2
    getLocomotive(
            int id
    ) {

        return locosById.get(
                id
        );
    }

    /**
     * The protocol is normalized before lookup, so "dcc", " DCC128 " and "DCC" all find the same
     * entry.
     */
    public synchronized Locomotive2
    getLocomotive(
            String protocol,
            int address
    ) {

        return locosByKey.get(
                locoKey(
                        protocol,
                        address
                )
        );
    }

    public Response setSpeedStep(
            String protocol,
            int address,
            int speedStep
    ) throws IOException {

        // Resolves protocol and address to the object id, because LocoControl works on ids only.
        Locomotive2 loco =
                requireLocomotive(
                        protocol,
                        address
                );

        return connection.getLocoControl()
                         .setSpeedStep(
                                 loco.getId(),
                                 speedStep
                         );
    }

    public Response stop(
            String protocol,
            int address
    ) throws IOException {

        Locomotive2 loco =
                requireLocomotive(
                        protocol,
                        address
                );

        return connection.getLocoControl()
                         .stop(
                                 loco.getId()
                         );
    }

    public Response setDirection(
            String protocol,
            int address,
            int direction
    ) throws IOException {

        Locomotive2 loco =
                requireLocomotive(
                        protocol,
                        address
                );

        return connection.getLocoControl()
                         .setDirection(
                                 loco.getId(),
                                 direction
                         );
    }

    public Response forward(
            String protocol,
            int address
    ) throws IOException {

        // Forward is direction 0 and reverse is direction 1, matching LocoControl.
        return setDirection(
                protocol,
                address,
                0
        );
    }

    public Response reverse(
            String protocol,
            int address
    ) throws IOException {

        return setDirection(
                protocol,
                address,
                1
        );
    }

    public Response setFunction(
            String protocol,
            int address,
            int function,
            boolean on
    ) throws IOException {

        Locomotive2 loco =
                requireLocomotive(
                        protocol,
                        address
                );

        return connection.getLocoControl()
                         .setFunction(
                                 loco.getId(),
                                 function,
                                 on
                         );
    }

    /**
     * Exposes the underlying client; calls made through it bypass the registry's cache.
     */
    public ESUClient getConnection() {

        return connection;
    }

    /**
     * Java monitors are reentrant, so the nested synchronized calls to refreshLocomotives and
     * getLocomotive run under the same lock. That lock stays held during the refresh's network
     * calls.
     */
    private synchronized Locomotive2
    requireLocomotive(
            String protocol,
            int address
    ) throws IOException {

        Locomotive2 loco =
                getLocomotive(
                        protocol,
                        address
                );

        // Only one reload is attempted per miss, so an unknown address costs one full listing
        // before the IOException.
        if (loco == null) {

            refreshLocomotives();

            loco =
                    getLocomotive(
                            protocol,
                            address
                    );
        }

        if (loco == null) {

            throw new IOException(
                    "ESU locomotive not found: "
                            + "protocol="
                            + protocol
                            + " address="
                            + address
            );
        }

        return loco;
    }

    /**
     * Example: protocol "mm2" and address 5 give "MOTOROLA:5".
     */
    private String locoKey(
            String protocol,
            int address
    ) {

        return normalizeProtocol(
                protocol
        )
                + ":"
                + address;
    }

    private String normalizeProtocol(
            String protocol
    ) {

        // A null protocol becomes the empty string, which gives keys such as ":714".
        if (protocol == null) {
            return "";
        }

        String value =
                protocol.trim().toUpperCase();

        // The prefix checks run in order on the trimmed, upper-cased value, and the first match
        // wins. Example: "DCC28" gives "DCC".
        if (
                value.startsWith(
                        "DCC"
                )
        ) {
            return "DCC";
        }

        if (
                value.startsWith(
                        "MFX"
                )
        ) {
            return "MFX";
        }

        if (
                value.startsWith(
                        "MM"
                )
                        || value.startsWith(
                                "MOTOROLA"
                        )
        ) {
            return "MOTOROLA";
        }

        // Unrecognized protocols are kept as given, only trimmed and upper-cased.
        return value;
    }

    @Override
    public void close()
            throws IOException {

        connection.close();
    }
}
