/*
 * Tests SignUtil's sign content and verification, and JsonUtil's extraction of the data object, by
 * calling them directly with no server involved.
 */
package com.example.paydemo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The signing and response-parsing rules that every job rests on. */
class RulesTest {

    @Test
    void signContentAndVerify() {
        Map<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        params.put("extra", "not signed");
        String[] fields = {"a", "b", "c"};
        // The content follows the order of the fields array, not the map. A missing field is
        // written as "c=", unlisted keys such as extra are skipped, and the key is appended last.
        assertEquals("a=1&b=2&c=&key=k", SignUtil.buildSignContent(params, fields, "k"));

        String sign = SignUtil.md5Lower("a=1&b=2&c=&key=k", "UTF-8");
        params.put("sign", sign);
        assertTrue(SignUtil.verify(params, fields, "k", "UTF-8"));
        params.put("sign", sign.toUpperCase());
        // An upper-case signature still verifies, so the comparison ignores case.
        assertTrue(SignUtil.verify(params, fields, "k", "UTF-8"));
        assertFalse(SignUtil.verify(params, fields, "other", "UTF-8"));
        // Adding c changes the content to "a=1&b=2&c=3&key=k", so the old signature fails.
        params.put("c", "3");
        assertFalse(SignUtil.verify(params, fields, "k", "UTF-8"));
        params.put("sign", "");
        assertFalse(SignUtil.verify(params, fields, "k", "UTF-8"));
    }

    @Test
    void extractDataObject() {
        Map<String, String> data = JsonUtil.extractDataObject(
                "{\"code\":\"000000\",\"data\":{\"a\":\"say \\\"hi\\\"\",\"b\":\"x} {\",\"n\":12}}");
        assertEquals("say \"hi\"", data.get("a"));
        assertEquals("x} {", data.get("b"));
        assertEquals("12", data.get("n"));
        assertEquals(3, data.size());
        // A response with no data object yields an empty map rather than null.
        assertTrue(JsonUtil.extractDataObject("{\"code\":\"400002\",\"msg\":\"Invalid sign\"}").isEmpty());
    }
}
