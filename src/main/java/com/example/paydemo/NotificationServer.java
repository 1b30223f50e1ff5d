/*
 * Receives gateway callbacks on /notify and /front, reading the parameters from the URL query
 * string. Their signature is checked through a PaymentClient built from the same ApiConfig. Each
 * callback is printed together with its validity. /notify answers with plain "success" or "fail",
 * and /front answers with an HTML page.
 */
package com.example.paydemo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class NotificationServer {

    private final ApiConfig config;
    private final PaymentClient client;

    NotificationServer(ApiConfig config) {
        this.config = config;
        this.client = new PaymentClient(config);
    }

    void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/notify", exchange -> handleCallback(exchange, true));
        server.createContext("/front", exchange -> handleCallback(exchange, false));
        server.setExecutor(null);
        server.start();
        System.out.println("Callback server started:");
        System.out.println("  notifyUrl: http://localhost:" + port + "/notify");
        System.out.println("  frontUrl : http://localhost:" + port + "/front");
    }

    /**
     * The status is 200 whether or not the sign is valid; only the body differs. Only the query
     * string is read, so parameters sent in a POST body are not seen.
     */
    private void handleCallback(HttpExchange exchange, boolean asyncNotify) throws IOException {
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        boolean valid = client.verifyNotification(params);
        System.out.println();
        System.out.println(asyncNotify ? "Received async notify:" : "Received front callback:");
        PaymentDemo.printMap(params);
        System.out.println("sign valid: " + valid);
        if (asyncNotify) {
            write(exchange, valid ? "success" : "fail", "text/plain; charset=UTF-8");
        } else {
            String html = valid
                    ? "<html><body><h3>Payment callback verified</h3><pre>" + html(params.toString()) + "</pre></body></html>"
                    : "<html><body><h3>Payment callback signature invalid</h3></body></html>";
            write(exchange, html, "text/html; charset=UTF-8");
        }
    }

    /**
     * Uses the raw query, so percent-escapes are decoded exactly once, here. An absent or empty
     * query gives an empty map. Splitting follows the same rules as MockGatewayServer.parseForm:
     * the first = separates key from value, a part with no = gets an empty value, and a repeated
     * key keeps its last value.
     */
    private Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String part : query.split("&")) {
            int index = part.indexOf('=');
            String key = index >= 0 ? part.substring(0, index) : part;
            String value = index >= 0 ? part.substring(index + 1) : "";
            params.put(URLDecoder.decode(key, config.charset), URLDecoder.decode(value, config.charset));
        }
        return params;
    }

    private static void write(HttpExchange exchange, String body, String contentType) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * & is escaped first, so the entities added for < and > are not escaped again. Quotes are left
     * as they are.
     */
    private static String html(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
