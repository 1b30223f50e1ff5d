/*
 * Holds the gateway settings shared by the client and both servers. fromEnv reads each setting
 * from an environment variable and falls back to a local default when it is unset, and every field
 * stays fixed after construction.
 */
package com.example.paydemo;

final class ApiConfig {

    static final String VERSION = "1.0";
    static final String SIGN_TYPE = "MD5";

    final String gatewayUrl;
    final String mchId;
    final String merchantKey;
    final String charset;
    final String notifyUrl;
    final String frontUrl;

    private ApiConfig(String gatewayUrl, String mchId, String merchantKey, String charset, String notifyUrl, String frontUrl) {
        this.gatewayUrl = gatewayUrl;
        this.mchId = mchId;
        this.merchantKey = merchantKey;
        this.charset = charset;
        this.notifyUrl = notifyUrl;
        this.frontUrl = frontUrl;
    }

    static ApiConfig fromEnv() {
        return new ApiConfig(
                env("PAY_GATEWAY", "http://localhost:8020/pay/gateway"),
                env("PAY_MCH_ID", "100000"),
                env("PAY_KEY", "YOUR_MERCHANT_KEY"),
                env("PAY_CHARSET", "UTF-8"),
                env("PAY_NOTIFY_URL", "http://localhost:8080/notify"),
                env("PAY_FRONT_URL", "http://localhost:8080/front")
        );
    }

    /**
     * A blank or whitespace-only value counts as unset, so PAY_MCH_ID set to "  " yields the
     * default "100000". Values that are set are returned trimmed.
     */
    private static String env(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }
}
