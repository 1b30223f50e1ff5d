/*
 * A fluent holder for the fields of one order, which PaymentClient.buildOrderRequest reads field
 * by field. Each setter returns this, so calls can be chained.
 */
package com.example.paydemo;

final class OrderRequest {

    /**
     * orderNo, channelType, orderAmount and terminalIp start as null and are put into the params
     * map unchanged if never set.
     */
    String orderNo;
    String channelType;
    String orderAmount;
    String orderSubject = "";
    String orderDetail = "";
    /**
     * If left null, notifyUrl and frontUrl are replaced by the ApiConfig values in
     * buildOrderRequest. An empty string is kept and not replaced.
     */
    String notifyUrl;
    String frontUrl;
    String terminalIp;
    /**
     * Defaults such as shareTag "1" and format "0" are sent unless overwritten. The empty-string
     * defaults are sent as empty values.
     */
    String shareTag = "1";
    String shareFundList = "";
    String attach = "";
    String format = "0";
    String terminalUserId = "";

    OrderRequest orderNo(String orderNo) {
        this.orderNo = orderNo;
        return this;
    }

    OrderRequest channelType(String channelType) {
        this.channelType = channelType;
        return this;
    }

    OrderRequest orderAmount(String orderAmount) {
        this.orderAmount = orderAmount;
        return this;
    }

    OrderRequest orderSubject(String orderSubject) {
        this.orderSubject = orderSubject;
        return this;
    }

    OrderRequest orderDetail(String orderDetail) {
        this.orderDetail = orderDetail;
        return this;
    }

    OrderRequest notifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
        return this;
    }

    OrderRequest frontUrl(String frontUrl) {
        this.frontUrl = frontUrl;
        return this;
    }

    OrderRequest terminalIp(String terminalIp) {
        this.terminalIp = terminalIp;
        return this;
    }

    OrderRequest shareTag(String shareTag) {
        this.shareTag = shareTag;
        return this;
    }

    OrderRequest shareFundList(String shareFundList) {
        this.shareFundList = shareFundList;
        return this;
    }

    OrderRequest attach(String attach) {
        this.attach = attach;
        return this;
    }

    OrderRequest format(String format) {
        this.format = format;
        return this;
    }

    OrderRequest terminalUserId(String terminalUserId) {
        this.terminalUserId = terminalUserId;
        return this;
    }
}
