/*
 * Loads semicolon-separated account, vehicle and driver lines into memory, then serves one
 * loopback context whose synchronized handler checks account, user and password before running
 * getDevices or setAssignment; any other command gives retCode -1. Driver assignments start empty
 * and live only in memory until the server stops. A vehicle or driver line naming an account not
 * defined on an earlier line makes the constructor throw.
 */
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the GPS-tracking API, on loopback: accounts with their vehicles and drivers, loaded
 * from a data file (see tracking-data.txt). Commands getDevices and setAssignment, answered in JSON
 * as ISO-8859-1.
 * Start: java -cp target/test-classes de.quaviren.idcheck.stubs.TrackingServer PORT DATAFILE
 */
public class TrackingServer {
    static class Vehicle {
        String deviceId, description, licensePlate, deviceType, equipmentType, driverId = "", driver2Id = "";
    }

    static class Account {
        String user, password;
        Map<String, Vehicle> vehicles = new LinkedHashMap<>();
        Map<String, String> drivers = new HashMap<>();
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        TrackingServer stub = new TrackingServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Tracking stub on " + stub.getURL());
    }

    public TrackingServer(int port, String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.split(";", -1);
            if (f[0].equals("account")) {
                Account account = new Account();
                account.user = f[2];
                account.password = f[3];
                accounts.put(f[1], account);
            } else if (f[0].equals("vehicle")) {
                Vehicle v = new Vehicle();
                v.deviceId = f[2];
                v.description = f[3];
                v.licensePlate = f[4];
                v.deviceType = f[5];
                v.equipmentType = f[6];
                accounts.get(f[1]).vehicles.put(v.deviceId, v);
            } else if (f[0].equals("driver")) {
                accounts.get(f[1]).drivers.put(f[2], f[3]);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/exp/m.api", this::api);
        server.start();
    }

    public String getURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/exp/m.api";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * retCode -2 for an unknown account or wrong login; setAssignment gives -10 for an unknown
     * vehicle and -11 for an unknown driver, where an empty driver id frees that slot.
     */
    private synchronized void api(HttpExchange exchange) throws IOException {
        Map<String, String> p = StubHttp.parameters(exchange);
        Account account = accounts.get(p.get("account"));
        String json;
        if (account == null || !account.user.equals(p.get("user")) || !account.password.equals(p.get("password"))) {
            json = "{\"retCode\":-2}";
        } else if ("getDevices".equals(p.get("command"))) {
            List<String> list = new ArrayList<>();
            for (Vehicle v : account.vehicles.values()) {
                list.add("{\"deviceID\":" + quote(v.deviceId) + ",\"description\":" + quote(v.description)
                        + ",\"licensePlate\":" + quote(v.licensePlate) + ",\"deviceType\":" + quote(v.deviceType)
                        + ",\"equipmentType\":" + quote(v.equipmentType) + ",\"lastDriverID\":" + quote(v.driverId)
                        + ",\"lastDriver2ID\":" + quote(v.driver2Id) + ",\"driverName\":" + quote(driverName(account, v.driverId))
                        + ",\"driver2Name\":" + quote(driverName(account, v.driver2Id)) + "}");
            }
            json = "{\"retCode\":0,\"list\":[" + String.join(",", list) + "]}";
        } else if ("setAssignment".equals(p.get("command"))) {
            Vehicle v = account.vehicles.get(p.get("deviceId"));
            String driverId = p.getOrDefault("driverId", ""), driver2Id = p.getOrDefault("driver2Id", "");
            if (v == null) {
                json = "{\"retCode\":-10}";
            } else if (!known(account, driverId) || !known(account, driver2Id)) {
                json = "{\"retCode\":-11}";
            } else {
                v.driverId = driverId;
                v.driver2Id = driver2Id;
                json = "{\"retCode\":0}";
            }
        } else {
            json = "{\"retCode\":-1}";
        }
        StubHttp.send(exchange, "application/json", json, StandardCharsets.ISO_8859_1);
    }

    private static boolean known(Account account, String driverId) {
        return driverId.isEmpty() || account.drivers.containsKey(driverId);
    }

    private static String driverName(Account account, String driverId) {
        return account.drivers.getOrDefault(driverId, "");
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
