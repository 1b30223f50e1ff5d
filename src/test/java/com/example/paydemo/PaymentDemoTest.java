/*
 * End-to-end tests that drive PaymentDemo's verbs as separate processes. Each process is built by
 * launch, then either run to completion by run, which captures its merged output, or left running
 * by start, which blocks until it reports that it has started. Every started server is kept in
 * servers and destroyed after each test. The order, query and web verbs talk to a mock-gateway
 * child started the same way, while requests are sent through http or FormHttpClient.postForm. The
 * charset field is read by launch, so it only affects children started after it is set.
 */
package com.example.paydemo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * One test a verb: each runs PaymentDemo in a child JVM from out/, as the usage lines do, with
 * PAY_GATEWAY pointed at a mock gateway on a free loopback port.
 */
class PaymentDemoTest {

    /**
     * Filled by start so that stopServers can destroy every child a test left running.
     */
    private final List<Process> servers = new ArrayList<>();
    /**
     * Built from the test JVM's environment, while the children inherit that same environment plus
     * PAY_GATEWAY and PAY_CHARSET, so its signatures should match what the child gateway expects.
     */
    private final PaymentClient client = new PaymentClient(ApiConfig.fromEnv());
    /** PAY_CHARSET for the verbs a test starts after setting it; null keeps the default. */
    private String charset;

    /**
     * JUnit creates a fresh instance for each test by default, so this only sees the servers
     * started by the current test.
     */
    @AfterEach
    void stopServers() {
        for (Process server : servers) {
            server.destroy();
        }
    }

    @Test
    void usage() throws Exception {
        // Running with no verb and running with an unknown verb must both print the full usage
        // text.
        for (String output : new String[] {run(null), run(null, "unknown")}) {
            assertTrue(output.contains("PaymentDemo self-test"), output);
            assertTrue(output.contains("PaymentDemo query <orderNo>"), output);
            assertTrue(output.contains("PaymentDemo callback-server [port]"), output);
        }
    }

    @Test
    void selfTest() throws Exception {
        assertTrue(run(null, "self-test").contains("MD5 OK"));
    }

    @Test
    void mockGateway() throws Exception {
        String gateway = startGateway();
        PaymentClient.SignedRequest order = client.buildOrderRequest(new OrderRequest()
                .orderNo("D1").channelType("10").orderAmount("0.01").orderSubject("测试订单").terminalIp("127.0.0.1"));
        // postForm is used directly here, with no PaymentDemo child, to check the mock gateway's
        // own replies against PaymentClient's signing and verification.
        String response = FormHttpClient.postForm(gateway, order.params, "UTF-8");
        assertTrue(response.contains("\"code\":\"000000\""), response);
        assertTrue(client.verifyOrderResponse(response), response);

        String query = FormHttpClient.postForm(gateway, client.buildQueryRequest("D1").params, "UTF-8");
        assertTrue(query.contains("\"orderNo\":\"D1\""), query);
        assertTrue(client.verifyQueryResponse(query), query);

        // Changing orderAmount after signing leaves the old sign in place, so the gateway must
        // reject the request with 400002, the invalid-sign code.
        order.params.put("orderAmount", "100.00");
        assertTrue(FormHttpClient.postForm(gateway, order.params, "UTF-8").contains("400002"));
        order.params.put("service", "api.unknown");
        assertTrue(FormHttpClient.postForm(gateway, order.params, "UTF-8").contains("400001"));
        // A GET to the gateway must return status 405, which http reports as the first array
        // element.
        assertEquals("405", http("GET", gateway, null)[0]);
    }

    @Test
    void order() throws Exception {
        String output = run(startGateway(), "order");
        assertTrue(output.contains("Order request params:") && output.contains("Sign content:"), output);
        assertTrue(output.contains("\"code\":\"000000\""), output);
        assertTrue(output.contains("Response sign valid: true"), output);

        // Nothing listens on a port returned by freePort, so the order verb's connection is
        // refused and the exception text appears in its output.
        String unreachable = run("http://localhost:" + freePort() + "/pay/gateway", "order");
        assertTrue(unreachable.contains("java.net.ConnectException"), unreachable);
    }

    @Test
    void query() throws Exception {
        String output = run(startGateway(), "query", "D20260801000000000");
        assertTrue(output.contains("orderNo = D20260801000000000"), output);
        assertTrue(output.contains("\"orderNo\":\"D20260801000000000\""), output);
        assertTrue(output.contains("Response sign valid: true"), output);
        // This calls main in-process instead of in a child, because a query with no order number
        // must throw rather than print.
        assertThrows(IllegalArgumentException.class, () -> PaymentDemo.main(new String[] {"query"}));
    }

    @Test
    void callbackServer() throws Exception {
        int port = freePort();
        start(null, "callback-server", String.valueOf(port));
        assertCallbacks("http://localhost:" + port, "Payment callback verified", "Payment callback signature invalid");
    }

    @Test
    void web() throws Exception {
        int port = freePort();
        start(startGateway(), "web", String.valueOf(port));
        String base = "http://localhost:" + port;
        String page = http("GET", base + "/", null)[1];
        assertTrue(page.contains("id=\"orderForm\"") && page.contains("id=\"queryForm\""), page);

        // The form fields are sent percent-encoded as UTF-8 bytes, and the JSON reply must return
        // the subject as 测试.
        String order = http("POST", base + "/api/order", "orderNo=D7&orderSubject=%E6%B5%8B%E8%AF%95")[1];
        assertTrue(order.startsWith("{\"ok\":true,\"type\":\"order\""), order);
        assertTrue(order.contains("\"orderSubject\":\"测试\"") && order.contains("\"signContent\":\"mchId="), order);
        // The gateway's reply is embedded in the web JSON as a string, so its quotes appear
        // escaped with backslashes.
        assertTrue(order.contains("\\\"code\\\":\\\"000000\\\"") && order.contains("\"responseSignValid\":true"), order);
        String query = http("POST", base + "/api/query", "orderNo=D7")[1];
        assertTrue(query.contains("\\\"orderNo\\\":\\\"D7\\\"") && query.contains("\"responseSignValid\":true"), query);
        assertEquals("405", http("GET", base + "/api/order", null)[0]);
        assertCallbacks(base, "同步通知验签成功", "同步通知验签失败");

        // The page posts UTF-8 whatever PAY_CHARSET is, and its form must be read so.
        charset = "GBK";
        // Two separate free ports are used: downPort for the web server, and an unbound one for
        // its gateway, so the order call must fail while the reply still echoes the decoded form.
        int downPort = freePort();
        start("http://localhost:" + freePort() + "/pay/gateway", "web", String.valueOf(downPort));
        String failed = http("POST", "http://localhost:" + downPort + "/api/order", "orderNo=D8&orderSubject=%E6%B5%8B%E8%AF%95")[1];
        assertTrue(failed.startsWith("{\"ok\":false") && failed.contains("ConnectException"), failed);
        assertTrue(failed.contains("\"orderSubject\":\"测试\"") && failed.contains("\"charset\":\"GBK\""), failed);
    }

    /** /notify and /front accept query params signed with the merchant key and refuse a tampered one. */
    private void assertCallbacks(String base, String verified, String invalid) throws Exception {
        // Insertion order fixes the order of the parameters in the query string, and sign is added
        // last so it is not part of its own sign content.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("mchId", "100000");
        params.put("channelType", "10");
        params.put("orderNo", "D9");
        params.put("tradeNo", "T9");
        params.put("orderStatus", "2");
        params.put("orderAmount", "0.01");
        params.put("attach", "测 试");
        params.put("signType", "MD5");
        ApiConfig config = ApiConfig.fromEnv();
        params.put("sign", SignUtil.md5Lower(SignUtil.buildSignContent(
                params, PaymentClient.NOTIFICATION_SIGN_FIELDS, config.merchantKey), config.charset));
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Values are encoded in the same charset that was used for signing, so the space and
            // non-ASCII characters in attach reach the server unchanged. The keys are plain ASCII
            // and are left as they are.
            query.append(query.length() == 0 ? '?' : '&').append(entry.getKey()).append('=')
                    .append(URLEncoder.encode(entry.getValue(), config.charset));
        }
        // Only the amount is altered and the original sign is kept, so the signature no longer
        // matches and /notify must answer fail.
        String tampered = query.toString().replace("orderAmount=0.01", "orderAmount=9.99");
        assertEquals("success", http("GET", base + "/notify" + query, null)[1]);
        assertEquals("fail", http("GET", base + "/notify" + tampered, null)[1]);
        assertTrue(http("GET", base + "/front" + query, null)[1].contains(verified));
        assertTrue(http("GET", base + "/front" + tampered, null)[1].contains(invalid));
    }

    private String startGateway() throws Exception {
        int port = freePort();
        start(null, "mock-gateway", String.valueOf(port));
        return "http://localhost:" + port + "/pay/gateway";
    }

    /** Starts a server verb and returns once it has printed that it started. */
    private void start(String gateway, String... args) throws Exception {
        Process process = launch(gateway, args);
        servers.add(process);
        // Stderr is merged into this stream by launch. A null line means the child exited before
        // printing "started", which fails the assertion.
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        do {
            line = reader.readLine();
        } while (line != null && !line.contains("started"));
        assertTrue(line != null, "server did not start: " + String.join(" ", args));
    }

    /** Runs a verb to its end and returns what it printed on stdout and stderr. */
    private String run(String gateway, String... args) throws Exception {
        Process process = launch(gateway, args);
        // All output is read before waitFor, so the child cannot block on a full output pipe. The
        // bytes are decoded with the platform default charset.
        String output = new String(StreamUtil.readAllBytes(process.getInputStream()));
        process.waitFor();
        return output;
    }

    private Process launch(String gateway, String... args) throws IOException {
        List<String> command = new ArrayList<>();
        // Launches the same java binary that runs the tests.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        // The relative class path is resolved against the working directory, which the child
        // inherits, so the compiled classes must be under out/ there.
        command.add("out");
        command.add("com.example.paydemo.PaymentDemo");
        for (String arg : args) {
            command.add(arg);
        }
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (gateway != null) {
            builder.environment().put("PAY_GATEWAY", gateway);
        }
        if (charset != null) {
            builder.environment().put("PAY_CHARSET", charset);
        }
        return builder.start();
    }

    private static int freePort() throws IOException {
        // Port 0 makes the system pick a free port. The socket is closed on return, so a child can
        // bind that port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Returns the status code and the body read as UTF-8. */
    private static String[] http(String method, String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // A status of 400 or above would make getInputStream throw, so the error stream is read
        // instead, letting callers assert codes such as 405.
        InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        return new String[] {String.valueOf(status), new String(StreamUtil.readAllBytes(body), StandardCharsets.UTF_8)};
    }
}
