/*
 * Sends request(id, view) for one object and returns the reply without checking it; that object's
 * later EVENT blocks reach the client's listeners.
 */
package app.esu;

import java.io.IOException;

/** Subscribes to the events of station objects. */
public class Subscriptions {

    private final Connection connection;

    public Subscriptions(Connection connection) {
        this.connection = connection;
    }

    public Response subscribe(int id) throws IOException {
        return connection.send("request(" + id + ", view)");
    }
}
