/*
 * A small recursive-descent JSON parser and a string quoter. parse creates one Json per input, and
 * every reader method moves the shared index cursor, so each read starts exactly where the
 * previous one stopped. Objects become LinkedHashMap in source order, arrays ArrayList, integers
 * Long, other numbers Double, and the literals Boolean or null.
 */
package com.tormevio.messvpn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String value;
    /**
     * Position of the next unread character. nextChar throws StringIndexOutOfBoundsException past
     * the end, for example on empty or truncated input.
     */
    private int index;

    private Json(String value) {
        this.value = value;
    }

    static Object parse(String value) {
        Json parser = new Json(value);
        Object result = parser.readValue();
        parser.space();
        // Anything other than whitespace after the first value is rejected, so "1 2" fails.
        if (parser.index != value.length()) {
            throw new IllegalArgumentException("Invalid JSON");
        }
        return result;
    }

    static String quote(String input) {
        StringBuilder output = new StringBuilder("\"");
        for (char item : input.toCharArray()) {
            if (item == '"' || item == '\\') {
                output.append('\\').append(item);
            } else if (item < 0x20) {
                output.append(String.format("\\u%04x", (int) item));
            } else {
                output.append(item);
            }
        }
        return output.append('"').toString();
    }

    private void space() {
        while (index < value.length() && Character.isWhitespace(value.charAt(index))) {
            index++;
        }
    }

    private char nextChar() {
        return value.charAt(index++);
    }

    private Object readValue() {
        space();
        char item = nextChar();
        if (item == '{') {
            Map<String, Object> result = new LinkedHashMap<>();
            space();
            // Peeks without consuming, so "{}" and "{ }" are accepted. A trailing comma, as in
            // {"a":1,}, still fails because a quoted key must follow.
            if (value.charAt(index) == '}') {
                index++;
                return result;
            }
            while (true) {
                space();
                if (nextChar() != '"') {
                    throw new IllegalArgumentException();
                }
                String key = string();
                space();
                if (nextChar() != ':') {
                    throw new IllegalArgumentException();
                }
                // A repeated key keeps its last value, because put overwrites the earlier one.
                result.put(key, readValue());
                space();
                char end = nextChar();
                if (end == '}') {
                    return result;
                }
                if (end != ',') {
                    throw new IllegalArgumentException();
                }
            }
        }
        if (item == '[') {
            List<Object> result = new ArrayList<>();
            space();
            if (value.charAt(index) == ']') {
                index++;
                return result;
            }
            while (true) {
                result.add(readValue());
                space();
                char end = nextChar();
                if (end == ']') {
                    return result;
                }
                if (end != ',') {
                    throw new IllegalArgumentException();
                }
            }
        }
        if (item == '"') {
            return string();
        }
        // A literal must match its first character and its full remainder. "tru" therefore falls
        // through to the number path and fails there with NumberFormatException.
        if (item == 't' && value.startsWith("rue", index)) {
            index += 3;
            return Boolean.TRUE;
        }
        if (item == 'f' && value.startsWith("alse", index)) {
            index += 4;
            return Boolean.FALSE;
        }
        if (item == 'n' && value.startsWith("ull", index)) {
            index += 3;
            return null;
        }
        // Scans greedily over digits, signs, points and exponent letters, starting at the
        // character already read. "12" gives Long 12 and "1e3" gives Double 1000.0, while an
        // unexpected character such as 'x' throws NumberFormatException.
        int start = index - 1;
        while (index < value.length() && "0123456789.-+eE".indexOf(value.charAt(index)) >= 0) {
            index++;
        }
        String number = value.substring(start, index);
        return number.matches(".*[.eE].*") ? (Object) Double.parseDouble(number) : Long.parseLong(number);
    }

    /**
     * Called with the opening quote already consumed; reads through the closing quote, unescaping
     * as it goes.
     */
    private String string() {
        StringBuilder output = new StringBuilder();
        while (true) {
            char item = nextChar();
            if (item == '"') {
                return output.toString();
            }
            if (item == '\\') {
                char escape = nextChar();
                switch (escape) {
                    case '"', '\\', '/' -> item = escape;
                    case 'b' -> item = '\b';
                    case 'f' -> item = '\f';
                    case 'n' -> item = '\n';
                    case 'r' -> item = '\r';
                    case 't' -> item = '\t';
                    case 'u' -> {
                        // Takes exactly four hex digits as one char, so a surrogate pair arrives
                        // as two such escapes appended in order.
                        item = (char) Integer.parseInt(value.substring(index, index + 4), 16);
                        index += 4;
                    }
                    // An unknown escape yields the escaped character itself, so \q gives q.
                    default -> item = escape;
                }
            }
            output.append(item);
        }
    }
}
