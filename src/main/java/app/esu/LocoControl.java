/*
 * Builds the controller's text commands for one locomotive object id and sends them over the
 * shared Connection. Every state-changing call goes through sendCommand. It requests control with
 * force, sends the set command, and after a successful request always attempts to release control
 * again. Arguments are checked before anything is sent, and invalid values throw
 * IllegalArgumentException.
 */
package app.esu;

import java.io.IOException;

public class LocoControl {

    private final Connection connection;

    public LocoControl(
            Connection connection
    ) {

        this.connection =
            connection;
    }

    public Response getLocoInfo(
            int address
    ) throws IOException {

        // Example: address 1001 sends get(1001, speed, speedstep, dir), and the reply is returned
        // unparsed.
        return connection.send(
            "get("
                + address
                + ", speed, speedstep, dir)"
        );
    }

    public Response requestControl(
            int address
    ) throws IOException {

        // The first step of sendCommand; its Response decides whether the set command is sent at
        // all.
        return connection.send(
            "request("
                + address
                + ",control,force)"
        );
    }

    public Response releaseControl(
            int address
    ) throws IOException {

        return connection.send(
            "release("
                + address
                + ",control)"
        );
    }

    public Response setSpeedStep(
            int address,
            int speedStep
    ) throws IOException {

        // Only negative steps are rejected, and no upper bound is checked here. Example: address
        // 1001 with step 2 sends set(1001,speedstep[2]).
        if (speedStep < 0) {

            throw new IllegalArgumentException(
                "speedStep must be >= 0"
            );
        }

        return sendCommand(
            address,
            "set("
                + address
                + ",speedstep["
                + speedStep
                + "])"
        );
    }

    public Response stop(
            int address
    ) throws IOException {

        // Stopping is speed step 0, so it takes the same request, set and release path as any
        // speed change.
        return setSpeedStep(
            address,
            0
        );
    }

    public Response forward(
            int address
    ) throws IOException {

        // Direction 0 means forward and 1 means reverse throughout this class.
        return setDirection(
            address,
            0
        );
    }

    public Response reverse(
            int address
    ) throws IOException {

        return setDirection(
            address,
            1
        );
    }

    public Response setDirection(
            int address,
            int direction
    ) throws IOException {

        if (direction != 0
                && direction != 1) {

            throw new IllegalArgumentException(
                "direction must be 0 or 1"
            );
        }

        return sendCommand(
            address,
            "set("
                + address
                + ",dir["
                + direction
                + "])"
        );
    }

    public Response setFunction(
            int address,
            int functionNumber,
            boolean on
    ) throws IOException {

        // true maps to 1 and false to 0. Example: function 0 on for 1001 sends
        // set(1001,func[0,1]).
        return setFunction(
                address,
                functionNumber,
                on ? 1 : 0
        );
    }

    public Response setFunction(
            int address,
            int functionNumber,
            int value
    ) throws IOException {

        if (functionNumber < 0) {

            throw new IllegalArgumentException(
                    "functionNumber must be >= 0"
            );
        }

        // Values above 1 pass this check and are sent as given.
        if (value < 0) {

            throw new IllegalArgumentException(
                    "value must be >= 0"
            );
        }

        return sendCommand(
                address,
                "set("
                        + address
                        + ",func["
                        + functionNumber
                        + ","
                        + value
                        + "])"
        );
    }

    private Response sendCommand(
            int address,
            String command
    ) throws IOException {

        // A failed control request is returned to the caller as it is. The command is not sent,
        // and no release is attempted.
        Response requestResponse =
            requestControl(address);

        if (!requestResponse.isOk()) {

            return requestResponse;
        }

        // These locals let the finally block tell whether the command threw or returned a response
        // before release is attempted.
        Response commandResponse = null;
        IOException commandException = null;

        try {

            commandResponse =
                connection.send(command);

            return commandResponse;

        } catch (IOException e) {

            commandException = e;
            throw e;

        } finally {

            // Release runs on every path after a successful request, including when send threw.
            try {

                releaseControl(address);

            } catch (IOException releaseException) {

                // If the command itself failed, the release failure is attached as suppressed and
                // the command's exception is rethrown, so the first cause is kept.
                if (commandException != null) {

                    commandException.addSuppressed(
                        releaseException
                    );
                    throw commandException;
                }

                // The release failure is thrown when the command returned ok, or when no response
                // was recorded because send ended with a non-IO exception. When the command's
                // Response was not ok, the release failure is dropped and that Response is
                // returned.
                if (commandResponse == null || commandResponse.isOk()) {

                    throw releaseException;
                }
            }
        }
    }
}
