/*
 * Serves a line-based command protocol on the loopback port, after loading objects from a data
 * file where each line holds an id followed by key[value] parts. Each accepted client gets its own
 * thread and Session. Each command runs in execute while the stub's lock is held, and that lock
 * guards the shared object, subscriber and control maps. The REPLY block goes back to the sender,
 * and any collected events then go to every session subscribed to the changed object id. When a
 * client disconnects, its subscriptions and held controls are dropped.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * STAND-IN for an ECoS command station. It is not the device and not part of ElriVo: it lets the
 * tests and the app.esu demos run against something that speaks the station's text protocol on
 * this machine.
 *
 * <p>Run from the project root: {@code java stubs/ecos/EcosStub.java [--port 15471]
 * [--data stubs/ecos/ecos-objects.txt]}. It listens on 127.0.0.1 only, keeps its objects from the
 * data file and carries out queryObjects, get, set, request and release (view and control) and
 * create. A set needs control of the object and is sent as an event to every client that
 * subscribed to it. It prints every command it receives and every state it changes.</p>
 */
public class EcosStub {

    private final Map<Integer, Map<String, String>> objects = new TreeMap<>();
    private final Map<Integer, Set<Session>> subscribers = new HashMap<>();
    private final Map<Integer, Session> control = new HashMap<>();
    private int sessions;

    final class Session {
        final int number = ++sessions;
        final PrintWriter out;

        Session(Socket socket) throws IOException {
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        }

        void send(String block) {
            synchronized (out) {
                out.print(block);
                out.flush();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of("--port", "15471", "--data", "stubs/ecos/ecos-objects.txt"));
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        EcosStub stub = new EcosStub();
        for (String line : Files.readAllLines(Path.of(options.get("--data")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                List<String> parts = split(line.trim(), ' ');
                Map<String, String> attributes = new LinkedHashMap<>();
                for (String part : parts.subList(1, parts.size())) attributes.put(key(part), value(part));
                stub.objects.put(Integer.parseInt(parts.get(0)), attributes);
            }
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(options.get("--port")), 10, InetAddress.getLoopbackAddress());
        System.out.println("ECoS stand-in ready port=" + server.getLocalPort() + " objects=" + stub.objects.size());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> stub.serve(socket), "ecos-stub-client").start();
        }
    }

    private void serve(Socket socket) {
        Session session;
        synchronized (this) {
            try {
                session = new Session(socket);
            } catch (IOException e) {
                return;
            }
        }
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank()) continue;
                System.out.println("RX client " + session.number + ": " + line.trim());
                List<String> result = new ArrayList<>();
                List<String[]> events = new ArrayList<>();
                String end;
                synchronized (this) {
                    end = execute(session, line.trim(), result, events);
                }
                StringBuilder reply = new StringBuilder("<REPLY ").append(line.trim()).append(">\n");
                result.forEach(r -> reply.append(r).append('\n'));
                session.send(reply.append("<END ").append(end).append(">\n").toString());
                for (String[] event : events) {
                    for (Session subscriber : subscribers.getOrDefault(Integer.valueOf(event[0]), Set.of())) {
                        subscriber.send("<EVENT " + event[0] + ">\n" + event[0] + " " + event[1] + "\n<END 0 (OK)>\n");
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("client " + session.number + " gone");
        } finally {
            synchronized (this) {
                subscribers.values().forEach(set -> set.remove(session));
                control.values().removeIf(holder -> holder == session);
            }
        }
    }

    /** Carries out one command; returns the END code and text. */
    private String execute(Session session, String command, List<String> result, List<String[]> events) {
        int open = command.indexOf('(');
        if (open < 0 || !command.endsWith(")")) return "10 (unknown command)";
        String name = command.substring(0, open).trim();
        List<String> args = split(command.substring(open + 1, command.length() - 1), ',');
        int id;
        try {
            id = Integer.parseInt(args.get(0));
        } catch (NumberFormatException e) {
            return "11 (wrong argument)";
        }
        List<String> rest = args.subList(1, args.size());
        if (name.equals("queryObjects")) {
            for (Map.Entry<Integer, Map<String, String>> o : objects.entrySet()) {
                if (id == 10 && o.getKey() >= 1000 && o.getKey() < 20000 || id == 11 && o.getKey() >= 20000) {
                    result.add(o.getKey() + attributes(o.getValue(), rest));
                }
            }
            return "0 (OK)";
        }
        if (name.equals("create") && id == 10) {
            int newId = objects.keySet().stream().filter(k -> k < 20000).max(Integer::compare).orElse(999) + 1;
            Map<String, String> loco = new LinkedHashMap<>(Map.of("speed", "0", "speedstep", "0", "dir", "0"));
            for (String arg : rest) if (arg.contains("[")) loco.put(key(arg), value(arg));
            objects.put(newId, loco);
            System.out.println("STATE created " + newId + " " + loco);
            result.add("10 id[" + newId + "]");
            return "0 (OK)";
        }
        Map<String, String> object = objects.get(id);
        if (object == null) return "15 (unknown object)";
        switch (name) {
            case "get" -> {
                if (rest.contains("info")) {
                    object.forEach((k, v) -> { if (!k.equals("status")) result.add(id + " " + k + "[" + v + "]"); });
                }
                String values = attributes(object, rest);
                if (!values.isEmpty()) result.add(id + values);
                return "0 (OK)";
            }
            case "request", "release" -> {
                boolean request = name.equals("request");
                if (rest.contains("view")) {
                    Set<Session> set = subscribers.computeIfAbsent(id, k -> new HashSet<>());
                    if (request) set.add(session);
                    else set.remove(session);
                } else if (rest.contains("control")) {
                    Session holder = control.get(id);
                    if (request && holder != null && holder != session && !rest.contains("force")) {
                        return "25 (NERROR_NOCONTROL)";
                    }
                    if (request) control.put(id, session);
                    else control.remove(id, session);
                    System.out.println("STATE " + id + " control=" + (request ? "client " + session.number : "free"));
                } else {
                    return "11 (wrong argument)";
                }
                return "0 (OK)";
            }
            case "set" -> {
                if (id == 1) {
                    object.put("status", rest.contains("go") ? "GO" : "STOP");
                    System.out.println("STATE 1 status=" + object.get("status"));
                    events.add(new String[] {"1", "status[" + object.get("status") + "]"});
                    return "0 (OK)";
                }
                if (control.get(id) != session) return "25 (NERROR_NOCONTROL)";
                for (String arg : rest) {
                    String key = key(arg);
                    String value = value(arg);
                    if (key.equals("func")) {
                        object.put("func" + value.split(",")[0].trim(), value.split(",")[1].trim());
                    } else {
                        object.put(key, value);
                        if (key.equals("speedstep")) object.put("speed", value);
                    }
                    System.out.println("STATE " + id + " " + arg);
                    events.add(new String[] {String.valueOf(id), arg});
                }
                return "0 (OK)";
            }
            default -> {
                return "10 (unknown command)";
            }
        }
    }

    private static String attributes(Map<String, String> object, List<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            if (object.containsKey(n)) sb.append(' ').append(n).append('[').append(object.get(n)).append(']');
        }
        return sb.toString();
    }

    private static String key(String arg) {
        int bracket = arg.indexOf('[');
        return (bracket < 0 ? arg : arg.substring(0, bracket)).trim();
    }

    private static String value(String arg) {
        int bracket = arg.indexOf('[');
        return bracket < 0 ? "" : arg.substring(bracket + 1, arg.lastIndexOf(']'));
    }

    /** Splits at the separator where it is not inside brackets or quotes; drops empty parts. */
    private static List<String> split(String text, char separator) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (char c : text.toCharArray()) {
            if (c == '"') quoted = !quoted;
            if (!quoted && c == '[') depth++;
            if (!quoted && c == ']') depth--;
            if (c == separator && depth == 0 && !quoted) {
                if (!current.toString().isBlank()) parts.add(current.toString().trim());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        if (!current.toString().isBlank()) parts.add(current.toString().trim());
        return parts;
    }
}
