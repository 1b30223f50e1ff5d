/*
 * The merchant side of the gateway protocol. It builds signed form requests for placing and
 * querying orders, posts them to the configured gateway URL, and checks signatures on gateway
 * responses and callbacks. Each request starts from commonParams, then gets its service-specific
 * fields, then a sign computed over a fixed field list with the merchant key. The field lists are
 * shared with MockGatewayServer, so both sides sign the same fields with the same ApiConfig key
 * and charset.
 */
package com.example.paydemo;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

final class PaymentClient {

    static final String SERVICE_ORDER_PAY = "api.trade.order.pay";
    static final String SERVICE_ORDER_QUERY = "api.trade.order.query";

    /**
     * Only these names feed the order sign. orderDetail and terminalUserId are sent with the order
     * but are not part of the signed content.
     */
    static final String[] ORDER_REQUEST_SIGN_FIELDS = {
            "mchId", "version", "service", "timestamp", "charset", "orderNo",
            "channelType", "orderAmount", "orderSubject", "notifyUrl", "frontUrl",
            "terminalIp", "shareTag", "shareFundList", "attach", "format", "signType"
    };

    static final String[] ORDER_RESPONSE_SIGN_FIELDS = {
            "mchId", "version", "charset", "channelType", "orderNo", "tradeNo", "payData", "signType"
    };

    static final String[] QUERY_REQUEST_SIGN_FIELDS = {
            "mchId", "version", "service", "timestamp", "charset", "orderNo", "signType"
    };

    static final String[] QUERY_RESPONSE_SIGN_FIELDS = {
            "mchId", "version", "charset", "channelType", "orderNo", "tradeNo",
            "orderAmount", "orderStatus", "shareTag", "shareFundList", "signType"
    };

    /**
     * Used by verifyNotification on callback query parameters. orderTime and successTime come only
     * from the callback, not from any request built here.
     */
    static final String[] NOTIFICATION_SIGN_FIELDS = {
            "mchId", "channelType", "orderNo", "tradeNo", "orderStatus",
            "orderAmount", "orderTime", "successTime", "attach", "signType"
    };

    private static final DateTimeFormatter REQUEST_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private final ApiConfig config;

    PaymentClient(ApiConfig config) {
        this.config = config;
    }

    /**
     * sign is computed after every signed field is in params and is put last, so it is never part
     * of its own content. A null notifyUrl or frontUrl falls back to ApiConfig. The content string
     * is returned alongside the params.
     */
    SignedRequest buildOrderRequest(OrderRequest request) {
        Map<String, String> params = commonParams(SERVICE_ORDER_PAY);
        params.put("orderNo", request.orderNo);
        params.put("channelType", request.channelType);
        params.put("orderAmount", request.orderAmount);
        params.put("orderSubject", request.orderSubject);
        params.put("orderDetail", request.orderDetail);
        params.put("notifyUrl", request.notifyUrl == null ? config.notifyUrl : request.notifyUrl);
        params.put("frontUrl", request.frontUrl == null ? config.frontUrl : request.frontUrl);
        params.put("terminalIp", request.terminalIp);
        params.put("shareTag", request.shareTag);
        params.put("shareFundList", request.shareFundList);
        params.put("attach", request.attach);
        params.put("format", request.format);
        params.put("terminalUserId", request.terminalUserId);

        String signContent = SignUtil.buildSignContent(params, ORDER_REQUEST_SIGN_FIELDS, config.merchantKey);
        params.put("sign", SignUtil.md5Lower(signContent, config.charset));
        return new SignedRequest(params, signContent);
    }

    /**
     * Builds a new request on each call, so the timestamp and sign differ between calls for the
     * same OrderRequest. The raw response body is returned unverified; verifyOrderResponse checks
     * it.
     */
    String submitOrder(OrderRequest request) throws IOException {
        SignedRequest signedRequest = buildOrderRequest(request);
        return FormHttpClient.postForm(config.gatewayUrl, signedRequest.params, config.charset);
    }

    /**
     * Posts an already built request unchanged, so the timestamp and sign sent are the ones
     * already in it.
     */
    String submitSignedRequest(SignedRequest request) throws IOException {
        return FormHttpClient.postForm(config.gatewayUrl, request.params, config.charset);
    }

    SignedRequest buildQueryRequest(String orderNo) {
        Map<String, String> params = commonParams(SERVICE_ORDER_QUERY);
        params.put("orderNo", orderNo);

        String signContent = SignUtil.buildSignContent(params, QUERY_REQUEST_SIGN_FIELDS, config.merchantKey);
        params.put("sign", SignUtil.md5Lower(signContent, config.charset));
        return new SignedRequest(params, signContent);
    }

    String queryOrder(String orderNo) throws IOException {
        SignedRequest signedRequest = buildQueryRequest(orderNo);
        return FormHttpClient.postForm(config.gatewayUrl, signedRequest.params, config.charset);
    }

    /**
     * Only the fields under data are checked. A body without a data object yields an empty map for
     * SignUtil.verify.
     */
    boolean verifyOrderResponse(String responseBody) {
        Map<String, String> data = JsonUtil.extractDataObject(responseBody);
        return SignUtil.verify(data, ORDER_RESPONSE_SIGN_FIELDS, config.merchantKey, config.charset);
    }

    boolean verifyQueryResponse(String responseBody) {
        Map<String, String> data = JsonUtil.extractDataObject(responseBody);
        return SignUtil.verify(data, QUERY_RESPONSE_SIGN_FIELDS, config.merchantKey, config.charset);
    }

    boolean verifyNotification(Map<String, String> notifyParams) {
        return SignUtil.verify(notifyParams, NOTIFICATION_SIGN_FIELDS, config.merchantKey, config.charset);
    }

    private Map<String, String> commonParams(String service) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("mchId", config.mchId);
        params.put("version", ApiConfig.VERSION);
        params.put("service", service);
        // Formatted as yyyyMMddHHmmss in the JVM's local time zone, so it has one-second
        // precision.
        params.put("timestamp", LocalDateTime.now().format(REQUEST_TIME));
        params.put("charset", config.charset);
        params.put("signType", ApiConfig.SIGN_TYPE);
        return params;
    }

    static final class SignedRequest {
        final Map<String, String> params;
        final String signContent;

        SignedRequest(Map<String, String> params, String signContent) {
            this.params = params;
            this.signContent = signContent;
        }
    }
}
