/*
 * Immutable reply block. code is the number from the END line, and isOk() is true only when it is
 * 0. toString rebuilds the block in its wire form, so an error message shows the raw reply.
 */
package app.esu;

import java.util.List;

/** The reply block to one command: its result lines and the END code and text (0 is OK). */
public class Response {

    private final String command;
    private final int code;
    private final String message;
    private final List<String> lines;

    public Response(String command, int code, String message, List<String> lines) {
        this.command = command;
        this.code = code;
        this.message = message;
        // copyOf makes the lines unmodifiable and rejects null entries.
        this.lines = List.copyOf(lines);
    }

    public boolean isOk() {
        return code == 0;
    }

    public List<String> getLines() {
        return lines;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<REPLY ").append(command).append(">\n");
        for (String line : lines) sb.append(line).append('\n');
        return sb.append("<END ").append(code).append(" (").append(message).append(")>").toString();
    }
}
