/*
 * Posts params as an application/x-www-form-urlencoded body and returns the response body as
 * text. Keys and values are URL-encoded in the given charset, in map order.
 */
package com.example.paydemo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

final class FormHttpClient {
    private FormHttpClient() {
    }

    /**
     * Each value passes through SignUtil.value before it is encoded.
     */
    static String postForm(String url, Map<String, String> params, String charset) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The separator is placed before every pair except the first, so {a=1, b=2} becomes
            // "a=1&b=2", with no '&' at either end.
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), charset)).append('=')
                    .append(URLEncoder.encode(SignUtil.value(entry.getValue()), charset));
        }
        // URLEncoder output is pure ASCII, so the charset chosen here only matters through the
        // percent escapes produced when each pair is encoded.
        byte[] bytes = body.toString().getBytes(charset);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(bytes);
        }
        // For a status of 400 or above, getInputStream throws, so the caller gets an IOException
        // instead of the error body.
        try (InputStream input = connection.getInputStream()) {
            return new String(StreamUtil.readAllBytes(input), charset);
        }
    }
}
