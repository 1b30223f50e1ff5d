/*
 * Pulls the fields of the object under a "data" key out of a JSON response into a string map,
 * without a general JSON parser. extractDataObject finds the key, and findMatchingBrace finds the
 * object's closing brace while skipping quoted text. parseFlatObject then walks the body as
 * key:value pairs, using readJsonString for quoted values and readBareValue for the rest. The map
 * keeps the order of the response.
 */
package com.example.paydemo;

import java.util.LinkedHashMap;
import java.util.Map;

final class JsonUtil {

    private JsonUtil() {
    }

    /**
     * Returns an empty map, never null, in three cases: no "data" text, no brace after it, or no
     * matching close. The first place the quoted text "data" occurs anywhere in the input is taken
     * as the key.
     */
    static Map<String, String> extractDataObject(String json) {
        Map<String, String> values = new LinkedHashMap<>();
        int dataIndex = json.indexOf("\"data\"");
        if (dataIndex < 0) {
            return values;
        }
        int start = json.indexOf('{', dataIndex);
        if (start < 0) {
            return values;
        }
        int end = findMatchingBrace(json, start);
        if (end < 0) {
            return values;
        }
        String body = json.substring(start + 1, end);
        parseFlatObject(body, values);
        return values;
    }

    /**
     * start must point at '{'. Brace depth is counted from there, and braces inside strings or
     * after a backslash are ignored. For {"a":"}"} the quoted } is skipped, and the final } is
     * returned because depth reaches 0 there. A result of -1 means the object never closes.
     */
    private static int findMatchingBrace(String json, int start) {
        int depth = 0;
        boolean inString = false;
        boolean escaping = false;
        for (int i = start; i < json.length(); i++) {
            char ch = json.charAt(i);
            if (escaping) {
                escaping = false;
                continue;
            }
            if (ch == '\\') {
                escaping = true;
                continue;
            }
            if (ch == '"') {
                inString = !inString;
                continue;
            }
            if (inString) {
                continue;
            }
            if (ch == '{') {
                depth++;
            } else if (ch == '}') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Nested objects and arrays are not entered: a bare value is read up to the next comma.
     * Parsing stops at the first token that is not a quoted key followed by a colon, and the pairs
     * read so far are kept. A repeated key keeps its last value.
     */
    private static void parseFlatObject(String body, Map<String, String> values) {
        int i = 0;
        while (i < body.length()) {
            i = skipWhitespaceAndComma(body, i);
            if (i >= body.length() || body.charAt(i) != '"') {
                break;
            }
            ParsedString key = readJsonString(body, i);
            i = skipWhitespace(body, key.nextIndex);
            if (i >= body.length() || body.charAt(i) != ':') {
                break;
            }
            i = skipWhitespace(body, i + 1);
            ParsedString value;
            if (i < body.length() && body.charAt(i) == '"') {
                value = readJsonString(body, i);
            } else {
                value = readBareValue(body, i);
            }
            values.put(key.value, value.value);
            i = value.nextIndex;
        }
    }

    private static int skipWhitespaceAndComma(String body, int index) {
        int i = index;
        while (i < body.length()) {
            char ch = body.charAt(i);
            if (ch == ',' || Character.isWhitespace(ch)) {
                i++;
            } else {
                break;
            }
        }
        return i;
    }

    private static int skipWhitespace(String body, int index) {
        int i = index;
        while (i < body.length() && Character.isWhitespace(body.charAt(i))) {
            i++;
        }
        return i;
    }

    /**
     * start points at the opening quote. Escape sequences are collapsed through unescape. An
     * unterminated string returns what was read so far, with nextIndex at the end of body.
     */
    private static ParsedString readJsonString(String body, int start) {
        StringBuilder value = new StringBuilder();
        boolean escaping = false;
        int i = start + 1;
        while (i < body.length()) {
            char ch = body.charAt(i);
            if (escaping) {
                value.append(unescape(ch));
                escaping = false;
            } else if (ch == '\\') {
                escaping = true;
            } else if (ch == '"') {
                return new ParsedString(value.toString(), i + 1);
            } else {
                value.append(ch);
            }
            i++;
        }
        return new ParsedString(value.toString(), body.length());
    }

    /**
     * Unquoted values such as 123 or true are kept as their trimmed text, so a JSON null becomes
     * the string "null".
     */
    private static ParsedString readBareValue(String body, int start) {
        int i = start;
        while (i < body.length() && body.charAt(i) != ',') {
            i++;
        }
        return new ParsedString(body.substring(start, i).trim(), i);
    }

    private static char unescape(char ch) {
        switch (ch) {
            case 'b': return '\b';
            case 'f': return '\f';
            case 'n': return '\n';
            case 'r': return '\r';
            case 't': return '\t';
            case '"': return '"';
            case '\\': return '\\';
            case '/': return '/';
            default: return ch;
        }
    }

    private static final class ParsedString {
        final String value;
        final int nextIndex;

        ParsedString(String value, int nextIndex) {
            this.value = value;
            this.nextIndex = nextIndex;
        }
    }
}
