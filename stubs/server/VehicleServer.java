/*
 * Stand-in for the vehicle server that res/raw/config points at: a small HTTP server on the JDK's
 * com.sun.net.httpserver. Every answer is computed from the request and from the data file
 * (vehicles.properties beside this file), read again at each request, so a tester can move a
 * vehicle while the app polls.
 *
 * Run on its own: java stubs/server/VehicleServer.java [port [data file]]
 *
 *   /init?nick=N&pass=SHA1         the operators and vehicles that user may see, as one JSON line
 *   /positions?nick=N&pass=SHA1&format=csv   "id;lat;lng;speed;online", a line per vehicle
 *   /detail?id=ID                  the vehicle's details, as one JSON line
 *   /img/FILE                      a vehicle image from img/ beside the data file
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

public class VehicleServer {
    static final String NOT_SET = "{\"error\":\"User or password not set\"}";
    static final String INVALID = "{\"error\":\"Invalid username or password\"}";

    private final HttpServer http;
    private final Path data;

    public VehicleServer(int port, Path data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/init", exchange -> answer(exchange, init(query(exchange))));
        http.createContext("/positions", exchange -> answer(exchange, positions(query(exchange))));
        http.createContext("/detail", exchange -> answer(exchange, detail(query(exchange).get("id"))));
        http.createContext("/img/", this::image);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/vehicles.properties");
        new VehicleServer(port, data).start();
        System.out.println("Vehicle server on http://localhost:" + port + "/ serving " + data);
    }

    private Properties load() throws IOException {
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
            props.load(reader);
        }
        return props;
    }

    /** A vehicle's value, or the default every vehicle shares. */
    private static String value(Properties props, String id, String key) {
        return props.getProperty("vehicle." + id + "." + key, props.getProperty("vehicle.default." + key, ""));
    }

    /** The error answer for a request without a known user and the SHA-1 of its password, or null. */
    private static String loginError(Properties props, Map<String, String> query) {
        String nick = query.get("nick");
        String pass = query.get("pass");
        if (nick == null || nick.isEmpty() || pass == null || pass.isEmpty()) {
            return NOT_SET;
        }
        String password = props.getProperty("user." + nick + ".password");
        return password != null && sha1(password).equalsIgnoreCase(pass) ? null : INVALID;
    }

    /** Ids of the vehicles of the operators the user may see. */
    private static List<String> vehiclesOf(Properties props, String nick) {
        List<String> operators = Arrays.asList(props.getProperty("user." + nick + ".operators", "").split(","));
        List<String> ids = new ArrayList<String>();
        for (String id : vehicleIds(props)) {
            if (operators.contains(value(props, id, "operator"))) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static List<String> vehicleIds(Properties props) {
        TreeSet<Integer> ids = new TreeSet<Integer>();
        for (String key : props.stringPropertyNames()) {
            String[] parts = key.split("\\.");
            if (parts[0].equals("vehicle") && parts.length == 3 && parts[1].matches("\\d+")) {
                ids.add(Integer.valueOf(parts[1]));
            }
        }
        List<String> list = new ArrayList<String>();
        for (Integer id : ids) {
            list.add(id.toString());
        }
        return list;
    }

    String init(Map<String, String> query) throws IOException {
        Properties props = load();
        String error = loginError(props, query);
        if (error != null) {
            return error;
        }
        List<String> ids = vehiclesOf(props, query.get("nick"));
        TreeSet<String> operatorIds = new TreeSet<String>();
        StringBuilder vehicles = new StringBuilder();
        for (String id : ids) {
            String operator = value(props, id, "operator");
            operatorIds.add(operator);
            vehicles.append(vehicles.length() == 0 ? "" : ",").append(q(id)).append(":{\"id\":").append(q(id))
                    .append(",\"name\":").append(q(value(props, id, "name")))
                    .append(",\"operator_id\":").append(q(operator))
                    .append(",\"img\":").append(q(value(props, id, "img"))).append("}");
        }
        StringBuilder operators = new StringBuilder();
        for (String id : operatorIds) {
            operators.append(operators.length() == 0 ? "" : ",").append(q(id)).append(":{\"id\":").append(q(id))
                    .append(",\"name\":").append(q(props.getProperty("operator." + id + ".name", ""))).append("}");
        }
        return "{\"operators\":{" + operators + "},\"vehicles\":{" + vehicles + "}}";
    }

    String positions(Map<String, String> query) throws IOException {
        Properties props = load();
        String error = loginError(props, query);
        if (error != null) {
            return error;
        }
        List<String> ids = vehiclesOf(props, query.get("nick"));
        StringBuilder csv = new StringBuilder();
        for (String id : ids) {
            String[] position = (value(props, id, "position") + ",").split(",", -1);
            csv.append(id).append(';').append(position[0].trim()).append(';').append(position[1].trim())
                    .append(';').append(value(props, id, "speed")).append(';').append(value(props, id, "online"))
                    .append('\n');
        }
        return csv.toString();
    }

    String detail(String id) throws IOException {
        Properties props = load();
        if (id == null || !vehicleIds(props).contains(id)) {
            return "{\"error\":\"Unknown vehicle\"}";
        }
        StringBuilder json = new StringBuilder("{").append(q(id)).append(":{");
        for (String key : new String[] {"speed", "signal", "gsm_type", "satellites", "ping", "download", "upload", "fix"}) {
            json.append(q(key)).append(':').append(q(value(props, id, key))).append(',');
        }
        json.append("\"position\":").append(latLng(value(props, id, "position")))
                .append(",\"bts\":").append(latLng(value(props, id, "bts")))
                .append(",\"traffic\":{");
        String[] periods = {"day", "week", "month"};
        for (int i = 0; i < periods.length; i++) {
            String[] traffic = value(props, id, "traffic_" + periods[i]).split(",");
            json.append(i == 0 ? "" : ",").append(q(periods[i])).append(":{\"download\":").append(q(traffic[0].trim()))
                    .append(",\"upload\":").append(q(traffic[1].trim())).append('}');
        }
        json.append("},");
        for (String key : new String[] {"wifi_clients_day", "wifi_clients_month", "wifi_clients_act"}) {
            json.append(q(key)).append(':').append(Integer.parseInt(value(props, id, key))).append(',');
        }
        json.append("\"online\":").append(Boolean.parseBoolean(value(props, id, "online")))
                .append(",\"last_seen\":").append(q(value(props, id, "last_seen"))).append("}}");
        return json.toString();
    }

    /** "lat,lng" as a JSON object; a vehicle without a fix stands at 0, 0. */
    private static String latLng(String position) {
        String[] parts = position.split(",");
        if (parts.length < 2) {
            return "{\"lat\":0,\"lng\":0}";
        }
        return "{\"lat\":" + Double.parseDouble(parts[0].trim()) + ",\"lng\":" + Double.parseDouble(parts[1].trim()) + "}";
    }

    private void image(HttpExchange exchange) throws IOException {
        String file = exchange.getRequestURI().getPath().substring("/img/".length());
        Path image = data.resolveSibling("img").resolve(file);
        if (!file.matches("[\\w.-]+") || !Files.isRegularFile(image)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(image);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String sha1(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
