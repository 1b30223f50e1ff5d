/*
 * Serves a local imitation of the payment gateway for testing. POST form bodies sent to
 * /pay/gateway are decoded and routed by the service field to the order handler or the query
 * handler. Each request's sign is checked against the same field lists PaymentClient uses, and the
 * reply is a signed JSON envelope. The server signs with the same ApiConfig key and charset as the
 * client, so both sides must be configured alike.
 */
package com.example.paydemo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

final class MockGatewayServer {

    private final ApiConfig config;

    MockGatewayServer(ApiConfig config) {
        this.config = config;
    }

    /**
     * With a null executor, HttpServer uses its default executor, which runs handlers on the
     * thread created by start, so requests are handled one at a time.
     */
    void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/pay/gateway", this::handleGateway);
        server.setExecutor(null);
        server.start();
        System.out.println("Mock gateway started:");
        System.out.println("  PAY_GATEWAY=http://localhost:" + port + "/pay/gateway");
    }

    /**
     * Non-POST requests get HTTP 405. Every POST gets HTTP 200, and the outcome is carried in the
     * JSON code field: 000000 for success, 400001 for an unknown service, 400002 for an invalid
     * sign.
     */
    private void handleGateway(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            write(exchange, 405, "{\"code\":\"405\",\"msg\":\"Method Not Allowed\"}");
            return;
        }
        String body = new String(StreamUtil.readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> params = parseForm(body);
        String service = params.get("service");
        String response;
        if (PaymentClient.SERVICE_ORDER_PAY.equals(service)) {
            response = handleOrder(params);
        } else if (PaymentClient.SERVICE_ORDER_QUERY.equals(service)) {
            response = handleQuery(params);
        } else {
            response = "{\"code\":\"400001\",\"msg\":\"Unknown service\"}";
        }
        write(exchange, 200, response);
    }

    /**
     * Echoes the request's identifying fields and makes up a tradeNo from the current millisecond
     * time and a payData URL from orderNo. It then signs over ORDER_RESPONSE_SIGN_FIELDS, the list
     * PaymentClient.verifyOrderResponse checks.
     */
    private String handleOrder(Map<String, String> params) {
        if (!SignUtil.verify(params, PaymentClient.ORDER_REQUEST_SIGN_FIELDS, config.merchantKey, config.charset)) {
            return "{\"code\":\"400002\",\"msg\":\"Invalid sign\"}";
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("mchId", params.get("mchId"));
        data.put("version", params.get("version"));
        data.put("charset", params.get("charset"));
        data.put("channelType", params.get("channelType"));
        data.put("orderNo", params.get("orderNo"));
        data.put("tradeNo", "PBMOCK" + System.currentTimeMillis());
        data.put("payData", "http://localhost/mock/pay/" + params.get("orderNo"));
        data.put("signType", ApiConfig.SIGN_TYPE);
        sign(data, PaymentClient.ORDER_RESPONSE_SIGN_FIELDS);
        return success(data);
    }

    /**
     * Returns fixed values whatever orderNo is asked: amount 0.01, orderStatus 2, channelType 10.
     * orderTime is added but is not in QUERY_RESPONSE_SIGN_FIELDS, so it is not covered by the
     * sign.
     */
    private String handleQuery(Map<String, String> params) {
        if (!SignUtil.verify(params, PaymentClient.QUERY_REQUEST_SIGN_FIELDS, config.merchantKey, config.charset)) {
            return "{\"code\":\"400002\",\"msg\":\"Invalid sign\"}";
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("mchId", params.get("mchId"));
        data.put("version", params.get("version"));
        data.put("charset", params.get("charset"));
        data.put("channelType", "10");
        data.put("orderNo", params.get("orderNo"));
        data.put("tradeNo", "PBMOCKQUERY" + System.currentTimeMillis());
        data.put("orderAmount", "0.01");
        data.put("orderStatus", "2");
        data.put("shareTag", "1");
        data.put("shareFundList", "1001001:0.01");
        data.put("orderTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        data.put("signType", ApiConfig.SIGN_TYPE);
        sign(data, PaymentClient.QUERY_RESPONSE_SIGN_FIELDS);
        return success(data);
    }

    /**
     * Must run after every signed field is in data. The sign entry is added last, so it follows
     * the other fields in the JSON.
     */
    private void sign(Map<String, String> data, String[] fields) {
        String content = SignUtil.buildSignContent(data, fields, config.merchantKey);
        data.put("sign", SignUtil.md5Lower(content, config.charset));
    }

    /**
     * Splits on & and then on the first =, URL-decoding both sides with the configured charset. A
     * part with no = becomes a key with an empty value, and a repeated key keeps its last value.
     * For a=1&b=x%3Dy the map is {a=1, b=x=y}. An unknown charset name throws an IOException.
     */
    private Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (body.isEmpty()) {
            return params;
        }
        for (String part : body.split("&")) {
            int index = part.indexOf('=');
            String key = index >= 0 ? part.substring(0, index) : part;
            String value = index >= 0 ? part.substring(index + 1) : "";
            params.put(URLDecoder.decode(key, config.charset), URLDecoder.decode(value, config.charset));
        }
        return params;
    }

    /**
     * Every value is written as a JSON string, giving the flat shape that JsonUtil.parseFlatObject
     * reads.
     */
    private static String success(Map<String, String> data) {
        StringBuilder json = new StringBuilder();
        json.append("{\"code\":\"000000\",\"msg\":\"Success\",\"data\":{");
        int count = 0;
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (count++ > 0) {
                json.append(',');
            }
            json.append('"').append(json(entry.getKey())).append("\":\"")
                    .append(json(entry.getValue())).append('"');
        }
        json.append("}}");
        return json.toString();
    }

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled.
     */
    private static String json(String value) {
        return SignUtil.value(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Content-Length is the exact UTF-8 byte length. Closing the body stream ends the exchange.
     */
    private static void write(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
