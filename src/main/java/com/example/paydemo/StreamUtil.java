/*
 * Reads an input stream to its end into a byte array; used for HTTP request bodies.
 */
package com.example.paydemo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class StreamUtil {
    private StreamUtil() {
    }

    static byte[] readAllBytes(InputStream stream) throws IOException {
        // A null stream yields an empty array instead of an exception. The stream is never closed
        // here.
        if (stream == null) {
            return new byte[0];
        }
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int read;
        while ((read = stream.read(buffer)) >= 0) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
