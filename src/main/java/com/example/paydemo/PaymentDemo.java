/*
 * Command-line entry point that runs one demo action chosen by the first argument. The actions
 * are: checking the MD5 helper against a fixed digest, building, signing and sending an order or a
 * query through PaymentClient, or starting one of three HTTP servers. ApiConfig is loaded from the
 * environment once and shared by the client and whichever server starts. For order and query, the
 * signed params and sign content are printed first, then the request is submitted, then the
 * response signature is checked.
 */
package com.example.paydemo;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public final class PaymentDemo {
    private PaymentDemo() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            printUsage();
            return;
        }

        // Config and client are created before the verb is examined, so config loading runs for
        // every verb, including self-test. The server verbs ignore this client and pass only
        // config to their servers.
        ApiConfig config = ApiConfig.fromEnv();
        PaymentClient client = new PaymentClient(config);

        switch (args[0]) {
            case "self-test":
                selfTest(config);
                break;
            case "order":
                submitOrder(client);
                break;
            case "query":
                if (args.length < 2) {
                    // The query verb has no default order number, so a missing second argument
                    // stops the program with this exception.
                    throw new IllegalArgumentException("query 命令需要传入 orderNo");
                }
                queryOrder(client, args[1]);
                break;
            case "callback-server":
                // Each server verb has its own default port. A non-numeric port argument makes
                // Integer.parseInt throw NumberFormatException out of main.
                int port = args.length >= 2 ? Integer.parseInt(args[1]) : 8080;
                new NotificationServer(config).start(port);
                break;
            case "mock-gateway":
                int gatewayPort = args.length >= 2 ? Integer.parseInt(args[1]) : 19090;
                new MockGatewayServer(config).start(gatewayPort);
                break;
            case "web":
                int webPort = args.length >= 2 ? Integer.parseInt(args[1]) : 18081;
                new WebTestServer(config).start(webPort);
                break;
            default:
                printUsage();
                break;
        }
    }

    /**
     * Checks md5Lower against a fixed expected digest of a fixed sample, using config.charset for
     * the string-to-bytes step, and only prints the outcome.
     */
    private static void selfTest(ApiConfig config) {
        String sampleText = "1234567890abcdefghijklmnopqrstuvwxyz";
        String expected = "928f7bcdcd08869cc44c1bf24e7abec6";
        String actual = SignUtil.md5Lower(sampleText, config.charset);

        System.out.println("input   : " + sampleText);
        System.out.println("expected: " + expected);
        System.out.println("actual  : " + actual);
        System.out.println(expected.equals(actual) ? "MD5 OK" : "MD5 FAILED");
    }

    private static void submitOrder(PaymentClient client) throws IOException {
        // The order number is "D" followed by 17 timestamp digits down to milliseconds, 18
        // characters in all.
        String orderNo = "D" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));

        // terminalUserId reuses the order number, so each order carries a distinct user id.
        // notifyUrl and frontUrl are not set here, unlike the web form.
        PaymentClient.SignedRequest request = client.buildOrderRequest(new OrderRequest()
                .orderNo(orderNo)
                .channelType("10")
                .orderAmount("0.01")
                .orderSubject("测试订单")
                .orderDetail("Java demo test order")
                .terminalIp("127.0.0.1")
                .shareTag("1")
                .shareFundList("1001001:0.01")
                .attach("demo")
                .format("0")
                .terminalUserId("user-" + orderNo));

        System.out.println("Order request params:");
        printMap(request.params);
        System.out.println();
        System.out.println("Sign content:");
        System.out.println(request.signContent);
        System.out.println();

        // An IOException from submission propagates out of main. Response verification runs only
        // after a response string has arrived.
        String response = client.submitSignedRequest(request);
        System.out.println("Response:");
        System.out.println(response);
        System.out.println("Response sign valid: " + client.verifyOrderResponse(response));
    }

    private static void queryOrder(PaymentClient client, String orderNo) throws IOException {
        PaymentClient.SignedRequest request = client.buildQueryRequest(orderNo);

        System.out.println("Query request params:");
        printMap(request.params);
        System.out.println();
        System.out.println("Sign content:");
        System.out.println(request.signContent);
        System.out.println();

        String response = client.submitSignedRequest(request);
        System.out.println("Response:");
        System.out.println(response);
        System.out.println("Response sign valid: " + client.verifyQueryResponse(response));
    }

    /**
     * Null values print as empty strings through SignUtil.value. Lines appear in the map's own
     * iteration order.
     */
    static void printMap(Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            System.out.println("  " + entry.getKey() + " = " + SignUtil.value(entry.getValue()));
        }
    }

    private static void printUsage() {
        System.out.println("Usage:");
        System.out.println("  java -cp out com.example.paydemo.PaymentDemo self-test");
        System.out.println("  java -cp out com.example.paydemo.PaymentDemo mock-gateway [port]");
        System.out.println("  java -cp out com.example.paydemo.PaymentDemo web [port]");
        System.out.println("  java -cp out com.example.paydemo.PaymentDemo order");
        System.out.println("  java -cp out com.example.paydemo.PaymentDemo query <orderNo>");
        System.out.println("  java -cp out com.example.paydemo.PaymentDemo callback-server [port]");
    }
}
