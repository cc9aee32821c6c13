/*
 * Talks to the controller over a plain TCP socket without the client classes. It writes one
 * queryObjects line, then prints every received line until the one-second read timeout fires or
 * the server closes the stream.
 */
package app.esu;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class RawSocketDemo {

    public static void main(String[] args) throws UnknownHostException, IOException {

        String host = System.getProperty("esu.host", "192.168.178.97");
        int port = 15471;

        try (Socket socket = new Socket(host, port)) {

            socket.setSoTimeout(1000); // 1 second read timeout

            // Writer and reader use the platform default charset. They are not closed separately;
            // closing the socket ends their streams.
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(socket.getOutputStream())
            );

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream())
            );

            // 1. Send command
            writer.write("queryObjects(10, addr, name, protocol)\n");
            // Without flush the command would stay in the writer's buffer and never reach the
            // server.
            writer.flush();

            try {
                // 2. Read response until timeout
                String line;

                // The loop has no end-of-reply check. It stops only when readLine times out or
                // returns null at end of stream.
                while ((line = reader.readLine()) != null) {
                    System.out.println("RX: " + line);
                }

            } catch (SocketTimeoutException e) {
                // A timeout is the expected way for the loop to end; other IOExceptions propagate
                // out of main.
                System.out.println("Done reading.");
            }
        }
    }
}
