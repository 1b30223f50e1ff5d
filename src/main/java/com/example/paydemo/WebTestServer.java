/*
 * Serves a one-page test console on the JDK HttpServer. The page's order and query forms post to
 * JSON endpoints that sign requests through a PaymentClient, submit them, and report the params,
 * sign content, raw response and response signature result. /notify and /front verify callback
 * query parameters with the same client. Markup, styles and script are built from Java strings,
 * with inserted values passed through html() or json(). Incoming form bodies, which the UTF-8 page
 * encodes, are URL-decoded as UTF-8 and callback queries with config.charset, while every response
 * is written as UTF-8.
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

final class WebTestServer {
    private final ApiConfig config;
    /**
     * One client, built from the same config, serves every handler.
     */
    private final PaymentClient client;
    /**
     * The port start listens on, which the page's prefilled notify and front URLs point at.
     */
    private int port;

    WebTestServer(ApiConfig config) {
        this.config = config;
        this.client = new PaymentClient(config);
    }

    void start(int port) throws IOException {
        this.port = port;
        // Backlog 0 lets the system pick its default. Contexts match by longest path prefix, so
        // any path not claimed by the four others falls through to handleIndex.
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handleIndex);
        server.createContext("/api/order", this::handleOrder);
        server.createContext("/api/query", this::handleQuery);
        server.createContext("/notify", exchange -> handleCallback(exchange, true));
        server.createContext("/front", exchange -> handleCallback(exchange, false));
        // A null executor runs handlers one at a time on the server's dispatcher thread, so a slow
        // gateway call delays every other request.
        server.setExecutor(null);
        // start returns once the server is listening, and main then ends. The printed notify and
        // front URLs use localhost and the chosen port.
        server.start();

        System.out.println("Visual test page started:");
        System.out.println("  http://localhost:" + port + "/");
        System.out.println("  notifyUrl: http://localhost:" + port + "/notify");
        System.out.println("  frontUrl : http://localhost:" + port + "/front");
    }

    private void handleIndex(HttpExchange exchange) throws IOException {
        // Only GET returns the page; any other method gets a plain-text 405.
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            write(exchange, 405, "text/plain; charset=UTF-8", "Method Not Allowed");
            return;
        }
        write(exchange, 200, "text/html; charset=UTF-8", page());
    }

    private void handleOrder(HttpExchange exchange) throws IOException {
        // Non-POST gets a 405 with a JSON body carrying ok and error, the fields the page script
        // reads.
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            write(exchange, 405, "application/json; charset=UTF-8", "{\"ok\":false,\"error\":\"Method Not Allowed\"}");
            return;
        }

        // Every field falls back to a default when absent or blank, and present values are
        // trimmed. Example: orderAmount " 1.00 " becomes "1.00", and "" becomes "0.01". notifyUrl
        // and frontUrl fall back to config values, not the page's prefilled ones.
        Map<String, String> form = parseForm(exchange);
        OrderRequest order = new OrderRequest()
                .orderNo(defaultValue(form.get("orderNo"), newOrderNo()))
                .channelType(defaultValue(form.get("channelType"), "10"))
                .orderAmount(defaultValue(form.get("orderAmount"), "0.01"))
                .orderSubject(defaultValue(form.get("orderSubject"), "测试订单"))
                .orderDetail(defaultValue(form.get("orderDetail"), "Visual test order"))
                .notifyUrl(defaultValue(form.get("notifyUrl"), config.notifyUrl))
                .frontUrl(defaultValue(form.get("frontUrl"), config.frontUrl))
                .terminalIp(defaultValue(form.get("terminalIp"), "127.0.0.1"))
                .shareTag(defaultValue(form.get("shareTag"), "1"))
                .shareFundList(defaultValue(form.get("shareFundList"), ""))
                .attach(defaultValue(form.get("attach"), "web-demo"))
                .format(defaultValue(form.get("format"), "0"))
                .terminalUserId(defaultValue(form.get("terminalUserId"), ""));

        // Signing sits outside the try, so an exception from buildOrderRequest leaves the handler
        // instead of being reported in the JSON. Only submission and verification failures are
        // caught.
        PaymentClient.SignedRequest signed = client.buildOrderRequest(order);
        String response = "";
        String error = "";
        boolean responseSignValid = false;
        try {
            response = client.submitSignedRequest(signed);
            responseSignValid = client.verifyOrderResponse(response);
        } catch (Exception e) {
            response = "";
            error = e.toString();
        }

        // The status stays 200 on failure, so callers must read ok and error. request is a nested
        // object of the signed params, and the other values are escaped strings.
        write(exchange, 200, "application/json; charset=UTF-8", "{"
                + "\"ok\":" + (error.isEmpty() ? "true" : "false") + ","
                + "\"type\":\"order\","
                + "\"gateway\":\"" + json(config.gatewayUrl) + "\","
                + "\"request\":" + jsonObject(signed.params) + ","
                + "\"signContent\":\"" + json(signed.signContent) + "\","
                + "\"response\":\"" + json(response) + "\","
                + "\"responseSignValid\":" + responseSignValid + ","
                + "\"error\":\"" + json(error) + "\""
                + "}");
    }

    private void handleQuery(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            write(exchange, 405, "application/json; charset=UTF-8", "{\"ok\":false,\"error\":\"Method Not Allowed\"}");
            return;
        }

        Map<String, String> form = parseForm(exchange);
        // A missing or blank orderNo becomes an empty string, which is still signed and sent.
        String orderNo = defaultValue(form.get("orderNo"), "");
        PaymentClient.SignedRequest signed = client.buildQueryRequest(orderNo);
        String response = "";
        String error = "";
        boolean responseSignValid = false;
        try {
            response = client.submitSignedRequest(signed);
            responseSignValid = client.verifyQueryResponse(response);
        } catch (Exception e) {
            response = "";
            error = e.toString();
        }

        write(exchange, 200, "application/json; charset=UTF-8", "{"
                + "\"ok\":" + (error.isEmpty() ? "true" : "false") + ","
                + "\"type\":\"query\","
                + "\"gateway\":\"" + json(config.gatewayUrl) + "\","
                + "\"request\":" + jsonObject(signed.params) + ","
                + "\"signContent\":\"" + json(signed.signContent) + "\","
                + "\"response\":\"" + json(response) + "\","
                + "\"responseSignValid\":" + responseSignValid + ","
                + "\"error\":\"" + json(error) + "\""
                + "}");
    }

    /**
     * Both callback paths read parameters only from the URL query, never from a body. /notify
     * answers with the bare word success or fail. /front renders an HTML page with the verdict and
     * the escaped parameter map.
     */
    private void handleCallback(HttpExchange exchange, boolean asyncNotification) throws IOException {
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery(), config.charset);
        boolean valid = client.verifyNotification(params);
        if (asyncNotification) {
            write(exchange, 200, "text/plain; charset=UTF-8", valid ? "success" : "fail");
        } else {
            write(exchange, 200, "text/html; charset=UTF-8",
                    "<!doctype html><html><head><meta charset=\"UTF-8\"><title>同步通知</title>"
                            + "<style>body{font-family:Arial,'Microsoft YaHei',sans-serif;margin:32px;color:#1f2937}"
                            + "pre{background:#f3f4f6;padding:16px;white-space:pre-wrap}</style></head><body>"
                            + "<h2>" + (valid ? "同步通知验签成功" : "同步通知验签失败") + "</h2>"
                            + "<pre>" + html(params.toString()) + "</pre></body></html>");
        }
    }

    private Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        // The body bytes are read as UTF-8 text, and then each part is URL-decoded as UTF-8, the
        // encoding the page's fetch uses whatever config.charset is.
        String body = new String(StreamUtil.readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
        return parseQuery(body, "UTF-8");
    }

    /**
     * Pairs are split on & and then on the first =. A part with no = becomes a key with an empty
     * value. A repeated key keeps its last value but stays at its first position in the
     * LinkedHashMap. Example: "a=1&b&a=2" gives {a=2, b=}. URLDecoder turns + into a space, and an
     * unsupported charset name raises UnsupportedEncodingException, which is an IOException.
     */
    private Map<String, String> parseQuery(String query, String charset) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String part : query.split("&")) {
            int index = part.indexOf('=');
            String key = index >= 0 ? part.substring(0, index) : part;
            String value = index >= 0 ? part.substring(index + 1) : "";
            params.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
        }
        return params;
    }

    private String page() {
        // One order number is generated per page load and prefilled into both forms. A query
        // therefore targets the order placed from the same page unless the user edits it.
        String orderNo = newOrderNo();
        return "<!doctype html>"
                + "<html lang=\"zh-CN\"><head>"
                + "<meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>支付分账接口测试</title><style>" + css() + "</style></head><body>"
                + "<header><div><h1>支付分账接口测试</h1><p>Java Demo 可视化联调页</p></div>"
                + "<span class=\"status\">真实网关</span></header>"
                + "<main><section class=\"panel config\"><h2>当前配置</h2><dl>"
                + "<dt>Gateway</dt><dd>" + html(config.gatewayUrl) + "</dd>"
                + "<dt>MchId</dt><dd>" + html(config.mchId) + "</dd>"
                + "<dt>Charset</dt><dd>" + html(config.charset) + "</dd>"
                + "<dt>Notify</dt><dd>" + html(config.notifyUrl) + "</dd>"
                + "<dt>Front</dt><dd>" + html(config.frontUrl) + "</dd>"
                + "</dl></section>"
                + "<section class=\"grid\">"
                + "<form class=\"panel\" id=\"orderForm\"><h2>交易下单</h2>"
                + input("商户订单号", "orderNo", orderNo)
                + select("支付方式", "channelType")
                + input("订单金额", "orderAmount", "0.01")
                + input("订单标题", "orderSubject", "测试订单")
                + input("订单详情", "orderDetail", "Visual test order")
                + input("异步通知地址", "notifyUrl", "http://localhost:" + port + "/notify")
                + input("前端通知地址", "frontUrl", "http://localhost:" + port + "/front")
                + input("终端 IP", "terminalIp", "127.0.0.1")
                + input("分账标记", "shareTag", "1")
                + input("分账列表", "shareFundList", "")
                + input("附加信息", "attach", "web-demo")
                + input("输出格式", "format", "0")
                + input("终端用户 ID", "terminalUserId", "")
                + "<button type=\"submit\">提交下单</button></form>"
                + "<form class=\"panel compact\" id=\"queryForm\"><h2>订单查询</h2>"
                + input("商户订单号", "orderNo", orderNo)
                + "<button type=\"submit\">查询订单</button></form>"
                + "</section>"
                + "<section class=\"panel result\"><div class=\"resultHead\"><h2>测试结果</h2><span id=\"resultBadge\">等待请求</span></div>"
                + "<div class=\"cards\"><div><h3>请求参数</h3><pre id=\"requestBox\">-</pre></div>"
                + "<div><h3>签名原文</h3><pre id=\"signBox\">-</pre></div>"
                + "<div><h3>接口响应</h3><pre id=\"responseBox\">-</pre></div>"
                + "<div><h3>错误信息</h3><pre id=\"errorBox\">-</pre></div></div></section>"
                + "</main><script>" + js() + "</script></body></html>";
    }

    private static String input(String label, String name, String value) {
        // Only the value is HTML-escaped. All callers pass literal labels and names, and only
        // values carry config or generated text.
        return "<label><span>" + label + "</span><input name=\"" + name + "\" value=\"" + html(value) + "\"></label>";
    }

    private static String select(String label, String name) {
        // Option values are the channelType codes sent to buildOrderRequest. The first option, 10,
        // is selected by default, matching handleOrder's fallback.
        return "<label><span>" + label + "</span><select name=\"" + name + "\">"
                + "<option value=\"10\">10 支付宝扫码</option>"
                + "<option value=\"11\">11 微信扫码</option>"
                + "<option value=\"20\">20 支付宝H5</option>"
                + "<option value=\"21\">21 微信H5</option>"
                + "<option value=\"30\">30 支付宝生活号</option>"
                + "<option value=\"31\">31 微信公众号</option>"
                + "</select></label>";
    }

    private static String css() {
        return "body{margin:0;background:#f6f7fb;color:#1f2937;font-family:Arial,'Microsoft YaHei',sans-serif}"
                + "header{height:86px;background:#153243;color:white;display:flex;align-items:center;justify-content:space-between;padding:0 32px}"
                + "h1{font-size:24px;margin:0 0 6px}h2{font-size:18px;margin:0 0 18px}h3{font-size:14px;margin:0 0 8px}p{margin:0;color:#cbd5e1}"
                + ".status{background:#2aa876;color:white;border-radius:4px;padding:8px 12px;font-size:13px}"
                + "main{max-width:1280px;margin:24px auto;padding:0 20px 36px}.panel{background:white;border:1px solid #e5e7eb;border-radius:8px;padding:20px;box-shadow:0 1px 2px rgba(15,23,42,.05)}"
                + ".config dl{display:grid;grid-template-columns:120px 1fr;gap:10px;margin:0}.config dt{color:#64748b}.config dd{margin:0;word-break:break-all}"
                + ".grid{display:grid;grid-template-columns:minmax(520px,1.5fr) minmax(320px,1fr);gap:20px;margin-top:20px}"
                + ".compact{align-self:start}label{display:grid;grid-template-columns:130px 1fr;gap:12px;align-items:center;margin:10px 0}"
                + "label span{font-size:13px;color:#475569}input,select{height:38px;border:1px solid #cbd5e1;border-radius:6px;padding:0 10px;font-size:14px;background:white;box-sizing:border-box;width:100%}"
                + "button{margin-top:14px;height:40px;border:0;border-radius:6px;background:#2563eb;color:white;font-size:14px;padding:0 18px;cursor:pointer}"
                + "button:disabled{background:#94a3b8;cursor:wait}.result{margin-top:20px}.resultHead{display:flex;align-items:center;justify-content:space-between}"
                + ".resultHead span{font-size:13px;background:#e2e8f0;border-radius:4px;padding:6px 10px}.cards{display:grid;grid-template-columns:1fr 1fr;gap:16px}"
                + ".cards>div{border:1px solid #e5e7eb;border-radius:8px;padding:14px;background:#fbfdff}"
                + "pre{margin:0;min-height:92px;max-height:340px;overflow:auto;white-space:pre-wrap;word-break:break-word;font-family:Consolas,monospace;font-size:12px;line-height:1.55;color:#0f172a}"
                + "@media(max-width:900px){header{padding:0 18px}.grid,.cards{grid-template-columns:1fr}label{grid-template-columns:1fr;gap:6px}}";
    }

    private static String js() {
        // The script sends each form with fetch as a URL-encoded body and disables its button
        // until the reply is handled. It then renders the JSON fields. The badge separates a
        // failed request, a response that failed signature checking, and a verified response. The
        // response string is pretty-printed when it parses as JSON and shown raw otherwise. A
        // fetch or parse error goes through the same show function with ok false.
        return "const $=id=>document.getElementById(id);"
                + "function fd(form){return new URLSearchParams(new FormData(form));}"
                + "function show(data){$('resultBadge').textContent=data.ok?(data.responseSignValid?'响应验签通过':'已响应，验签未通过'):'请求失败';"
                + "$('requestBox').textContent=JSON.stringify(data.request||{},null,2);$('signBox').textContent=data.signContent||'-';"
                + "let r=data.response||'-';try{r=JSON.stringify(JSON.parse(r),null,2)}catch(e){}$('responseBox').textContent=r;$('errorBox').textContent=data.error||'-';}"
                + "async function post(url,form){const btn=form.querySelector('button');btn.disabled=true;try{const res=await fetch(url,{method:'POST',body:fd(form)});show(await res.json());}catch(e){show({ok:false,error:String(e)});}finally{btn.disabled=false;}}"
                + "$('orderForm').addEventListener('submit',e=>{e.preventDefault();post('/api/order',e.target);});"
                + "$('queryForm').addEventListener('submit',e=>{e.preventDefault();post('/api/query',e.target);});";
    }

    private static String newOrderNo() {
        // Same format as the command-line order: "D" plus 17 digits down to milliseconds.
        return "D" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));
    }

    private static String defaultValue(String value, String defaultValue) {
        // Blank counts as missing, and non-blank values come back trimmed. Example: "  " gives the
        // default, and " x " gives "x".
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    /**
     * Produces a flat JSON object of string values in the map's iteration order. Null values
     * become "" through json().
     */
    private static String jsonObject(Map<String, String> map) {
        StringBuilder builder = new StringBuilder();
        builder.append('{');
        int index = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (index++ > 0) {
                builder.append(',');
            }
            builder.append('"').append(json(entry.getKey())).append("\":\"")
                    .append(json(entry.getValue())).append('"');
        }
        builder.append('}');
        return builder.toString();
    }

    private static String json(String value) {
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled. Example: a"b becomes a\"b.
        return SignUtil.value(value)
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }

    private static String html(String value) {
        // & is replaced first so the entities produced by the later replacements are not escaped
        // again. Null becomes "".
        return SignUtil.value(value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static void write(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        // Content length is the UTF-8 byte count, not the character count: "测试" is 2 characters
        // but 6 bytes. Closing the response body stream in try-with-resources completes the
        // exchange.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
