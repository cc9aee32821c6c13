package app.esu;

import java.io.IOException;

/** Reads the state of the station object (1). */
public class StationStatus {

    private final Connection connection;

    public StationStatus(Connection connection) {
        this.connection = connection;
    }

    /** Info and status together. */
    public Response getSystemState() throws IOException {
        return connection.send("get(1, info, status)");
    }

    /** GO or STOP. */
    public Response getRunState() throws IOException {
        return connection.send("get(1, status)");
    }

    /** The station's run state is its track power, GO or STOP. */
    public Response getPowerState() throws IOException {
        return getRunState();
    }
}
