/*
 * Merges the raw query string and a form-encoded request body into one map, where a body pair
 * overrides a query pair of the same name and pieces without a name before '=' are skipped, then
 * sends a 200 answer whose Content-Type names the charset used.
 */
package de.quaviren.idcheck.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in helper shared by the stub servers: reads the parameters of a request and sends an answer.
 */
public class StubHttp {

    /**
     * The parameters of the query string and of a form-encoded body.
     */
    public static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        InputStream body = exchange.getRequestBody();
        String form = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + form).split("&")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                parameters.put(URLDecoder.decode(part.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(part.substring(equals + 1), "UTF-8"));
            }
        }
        return parameters;
    }

    public static void send(HttpExchange exchange, String contentType, String text, Charset charset) throws IOException {
        byte[] bytes = text.getBytes(charset);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=" + charset.name());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
