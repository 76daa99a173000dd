package de.quaviren.idcheck.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the ID-check server, on loopback: the locations, the participants and the checks of
 * an event, loaded from a data file (see idcheck-data.txt). Pages: pdaorte.asp, insertcheck.asp,
 * pdadelta.asp and insertofflinecheck.asp.
 * Start: java -cp target/test-classes de.quaviren.idcheck.stubs.IdCheckServer PORT DATAFILE
 */
public class IdCheckServer {
    public static class Participant {
        public String badgeId, uid, title, name, company, category;
        public boolean active, permission;
        public int deltaId;
    }

    public final Map<Integer, String> locations = new LinkedHashMap<>();
    public final Map<String, Participant> participants = new LinkedHashMap<>();
    /** Each online check as "location;badge;message". */
    public final List<String> checks = new ArrayList<>();
    /** Each submitted offline check with its parameters. */
    public final List<Map<String, String>> offlineChecks = new ArrayList<>();
    /** "location;badge" of every badge that is inside a location. */
    private final Set<String> inside = new HashSet<>();
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        IdCheckServer stub = new IdCheckServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("ID-check stub on " + stub.getURL());
    }

    public IdCheckServer(int port, String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.split(";", -1);
            if (f[0].equals("location")) {
                locations.put(Integer.valueOf(f[1]), f[2]);
            } else if (f[0].equals("participant")) {
                Participant p = new Participant();
                p.badgeId = f[1];
                p.uid = f[2];
                p.title = f[3];
                p.name = f[4];
                p.company = f[5];
                p.category = f[6];
                p.active = f[7].equals("1");
                p.permission = f[8].equals("1");
                p.deltaId = Integer.parseInt(f[9]);
                participants.put(p.badgeId, p);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/pdaorte.asp", this::locations);
        server.createContext("/insertcheck.asp", this::insertCheck);
        server.createContext("/pdadelta.asp", this::delta);
        server.createContext("/insertofflinecheck.asp", this::offlineCheck);
        server.start();
    }

    public String getURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Changes a participant, which gives it a new delta id above all others.
     */
    public synchronized void change(String badgeId, boolean active, boolean permission) {
        Participant changed = participants.get(badgeId);
        changed.active = active;
        changed.permission = permission;
        changed.deltaId = lastDeltaId() + 1;
    }

    private int lastDeltaId() {
        int last = 0;
        for (Participant p : participants.values()) last = Math.max(last, p.deltaId);
        return last;
    }

    /** "id;name;id;name…" */
    private synchronized void locations(HttpExchange exchange) throws IOException {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<Integer, String> location : locations.entrySet()) {
            parts.add(location.getKey() + ";" + location.getValue());
        }
        StubHttp.send(exchange, "text/plain", String.join(";", parts), StandardCharsets.UTF_8);
    }

    /**
     * CRLF rows: 0 is OK or NOK, 2 the message. An allowed badge gets title, name and company in
     * rows 4 to 6 and the location id in row 7; one without permission gets its name in row 6.
     */
    private synchronized void insertCheck(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = StubHttp.parameters(exchange);
        String badge = parameters.containsKey("rfid") ? parameters.get("rfid") : parameters.get("barcode");
        String location = parameters.get("ort");
        Participant p = participants.get(badge);
        String reply;
        if (p == null) {
            reply = "NOK\r\n\r\nDie Transponder-RFID ist im System nicht bekannt.";
        } else if (!p.active) {
            reply = "NOK\r\n\r\nDer Ausweis wurde deaktiviert.";
        } else if (!p.permission) {
            reply = "NOK\r\n\r\nDer Besucher ist heute nicht zum Mittagessen berechtigt.\r\n\r\n"
                    + p.title + "\r\n" + p.company + "\r\n" + p.name;
        } else {
            // Each check of the same badge at the same location switches between entering and leaving.
            String greeting = inside.add(location + ";" + badge) ? "Willkommen!" : "Auf Wiedersehen!";
            if (greeting.startsWith("Auf")) inside.remove(location + ";" + badge);
            reply = "OK\r\n\r\n" + greeting + "\r\n\r\n" + p.title + "\r\n" + p.name + "\r\n" + p.company
                    + "\r\nOrt " + location;
        }
        checks.add(location + ";" + badge + ";" + reply.split("\r\n")[2]);
        StubHttp.send(exchange, "text/plain", reply, StandardCharsets.UTF_8);
    }

    /**
     * "EOF" when nothing changed since the delta id sent, else every participant, one CRLF row each.
     */
    private synchronized void delta(HttpExchange exchange) throws IOException {
        int since = Integer.parseInt(StubHttp.parameters(exchange).get("delta"));
        List<String> rows = new ArrayList<>();
        if (lastDeltaId() > since) {
            for (Participant p : participants.values()) {
                rows.add(p.deltaId + ";" + p.badgeId + ";" + (p.active ? 1 : 0) + ";" + (p.permission ? 1 : 0) + ";"
                        + p.uid + ";" + p.title + "\\r" + p.name + "\\r" + p.company + "\\r[" + p.category + "]");
            }
        }
        StubHttp.send(exchange, "text/plain", rows.isEmpty() ? "EOF" : String.join("\r\n", rows), StandardCharsets.UTF_8);
    }

    private synchronized void offlineCheck(HttpExchange exchange) throws IOException {
        offlineChecks.add(StubHttp.parameters(exchange));
        StubHttp.send(exchange, "text/plain", "OK", StandardCharsets.UTF_8);
    }
}
