/*
 * Holds key/value pairs in insertion order and converts between them and compact JSON text. The
 * string constructor runs the nested recursive-descent Parser over the whole text, requires the
 * result to be an object with only whitespace after it, and then copies the parsed entries into
 * this instance. Typed getters go through get, which throws JSONException on a missing key. The
 * opt variants instead return null, 0, false or a default. Output goes through toString,
 * valueToString and quote, which JSONArray and JSONWriter in this package also call.
 */
package com.obrivex.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the org.json-style JSONObject: an insertion-ordered map of values (String,
 * Number, Boolean, JSONObject, JSONArray), with only the members the app calls. getString gives
 * toString() of any non-null value; getInt/optInt/optBoolean also parse String values.
 */
public class JSONObject {

    /**
     * A LinkedHashMap keeps keys in first-insertion order, so toString writes them in that order.
     * Putting an existing key again replaces its value but keeps its original position.
     */
    private final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

    public JSONObject() {
    }

    /** Parses JSON text such as toString() produces. */
    public JSONObject(String source) {
        if (source == null) {
            throw new JSONException("Null JSON text.");
        }
        Parser p = new Parser(source);
        // Reads exactly one value. Text starting with '[' gives a JSONArray and a bare literal
        // gives a String, Number or Boolean, and each of these is rejected just below.
        Object o = p.value();
        p.skipWhitespace();
        // Trailing whitespace is accepted, but any other leftover text fails. For "{} x", value()
        // stops after '}', whitespace is skipped, and pos still points at 'x', so the check
        // throws.
        if (!(o instanceof JSONObject) || p.pos < source.length()) {
            throw new JSONException("Not a JSON object text.");
        }
        // The parser builds its own JSONObject, so its entries are copied into this one.
        map.putAll(((JSONObject) o).map);
    }

    /**
     * XML uses this count to tell an element with child elements from a text-only one.
     */
    int length() {
        return map.size();
    }

    public Object opt(String key) {
        return key == null ? null : map.get(key);
    }

    private Object get(String key) {
        Object o = opt(key);
        // A parsed JSON null is stored through put, which removes the key, so a member such as
        // "a":null reads as missing here too.
        if (o == null) {
            throw new JSONException("JSONObject[" + quote(key) + "] not found.");
        }
        return o;
    }

    public JSONObject getJSONObject(String key) {
        Object o = get(key);
        if (o instanceof JSONObject) {
            return (JSONObject) o;
        }
        throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONObject.");
    }

    public JSONArray getJSONArray(String key) {
        Object o = get(key);
        if (o instanceof JSONArray) {
            return (JSONArray) o;
        }
        throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
    }

    public JSONObject optJSONObject(String key) {
        Object o = opt(key);
        return o instanceof JSONObject ? (JSONObject) o : null;
    }

    public JSONArray optJSONArray(String key) {
        Object o = opt(key);
        return o instanceof JSONArray ? (JSONArray) o : null;
    }

    public String getString(String key) {
        // Accepts any value type. For example, the number 5 gives "5" and a nested object gives
        // its compact JSON text.
        return get(key).toString();
    }

    public String optString(String key) {
        // A missing key gives "", never null.
        return optString(key, "");
    }

    public String optString(String key, String defaultValue) {
        Object o = opt(key);
        return o == null ? defaultValue : o.toString();
    }

    public int getInt(String key) {
        Object o = get(key);
        if (o instanceof Number) {
            // Numbers are narrowed by intValue, so a Double 3.9 gives 3.
            return ((Number) o).intValue();
        }
        try {
            // String values are trimmed first, so " 42 " gives 42, while "4.2" or "abc" end up as
            // JSONException.
            return Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException e) {
            throw new JSONException("JSONObject[" + quote(key) + "] is not an int.");
        }
    }

    public int optInt(String key) {
        try {
            // The opt check keeps get from throwing on a missing key. The catch turns an
            // unparseable value into 0 as well.
            return opt(key) == null ? 0 : getInt(key);
        } catch (JSONException e) {
            return 0;
        }
    }

    public boolean optBoolean(String key) {
        Object o = opt(key);
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        // A non-Boolean value counts as true only when its trimmed text equals "true" ignoring
        // case. For example, "TRUE " gives true, while "yes" or the number 1 give false.
        return o != null && o.toString().trim().equalsIgnoreCase("true");
    }

    public JSONObject put(String key, boolean value) {
        return put(key, Boolean.valueOf(value));
    }

    public JSONObject put(String key, int value) {
        return put(key, Integer.valueOf(value));
    }

    /** A null value removes the key. */
    public JSONObject put(String key, Object value) {
        if (key == null) {
            throw new JSONException("Null key.");
        }
        // Because null means removal, object members are never stored as null.
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
        return this;
    }

    /** Compact JSON text. */
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            // A length above 1 means at least one entry follows the '{', so the length itself
            // tells whether a comma is needed.
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(quote(e.getKey())).append(':').append(valueToString(e.getValue()));
        }
        return sb.append('}').toString();
    }

    static String valueToString(Object value) {
        // Null can still arrive here from JSONArray, whose elements may be null.
        if (value == null) {
            return "null";
        }
        // Numbers, booleans and nested containers are written through their own toString. Any
        // other type is written as a quoted string of its toString.
        if (value instanceof Number || value instanceof Boolean || value instanceof JSONObject
                || value instanceof JSONArray) {
            return value.toString();
        }
        return quote(value.toString());
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Quote, backslash and the five named control characters get their short escapes, so a
            // newline becomes the two characters backslash and n.
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < ' ' || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    /** Recursive-descent parser for JSON text. */
    private static class Parser {
        private final String s;
        /**
         * Index of the next unread character. The JSONObject constructor reads it after parsing to
         * detect trailing text.
         */
        int pos;

        Parser(String s) {
            this.s = s;
        }

        void skipWhitespace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Skips whitespace before every token it returns, so whitespace is accepted anywhere
         * between tokens.
         */
        private char next() {
            skipWhitespace();
            if (pos >= s.length()) {
                throw new JSONException("Unexpected end of JSON text.");
            }
            return s.charAt(pos++);
        }

        Object value() {
            char c = next();
            if (c == '{') {
                JSONObject o = new JSONObject();
                if (next() == '}') {
                    return o;
                }
                // The character just read was not '}', so stepping back lets the key loop read it
                // again as the opening quote.
                pos--;
                while (true) {
                    // Keys must be double-quoted. The position reported is that of the offending
                    // character.
                    if (next() != '"') {
                        throw new JSONException("Expected a key at " + (pos - 1) + ".");
                    }
                    String key = string();
                    if (next() != ':') {
                        throw new JSONException("Expected ':' at " + (pos - 1) + ".");
                    }
                    // Parses the value recursively. A repeated key overwrites the earlier value
                    // but keeps the earlier position.
                    o.put(key, value());
                    c = next();
                    if (c == '}') {
                        return o;
                    }
                    if (c != ',') {
                        throw new JSONException("Expected ',' or '}' at " + (pos - 1) + ".");
                    }
                }
            }
            if (c == '[') {
                JSONArray a = new JSONArray();
                if (next() == ']') {
                    return a;
                }
                // Steps back for the same reason as in the object branch, so the first element is
                // read by value().
                pos--;
                while (true) {
                    a.put(value());
                    c = next();
                    if (c == ']') {
                        return a;
                    }
                    if (c != ',') {
                        throw new JSONException("Expected ',' or ']' at " + (pos - 1) + ".");
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            // next() already consumed the first character of the token, so the token starts one
            // position back.
            int start = pos - 1;
            // A bare token ends at a comma, colon, closing bracket or brace, a space, tab, CR or
            // LF, or the end of the text. In "[12,true]", the first token is "12".
            while (pos < s.length() && ",:]} \t\r\n".indexOf(s.charAt(pos)) < 0) {
                pos++;
            }
            String token = s.substring(start, pos);
            if (token.equals("true")) {
                return Boolean.TRUE;
            }
            if (token.equals("false")) {
                return Boolean.FALSE;
            }
            if (token.equals("null")) {
                return null;
            }
            try {
                // A dot or an exponent letter makes a Double, so "1e3" gives 1000.0.
                if (token.indexOf('.') >= 0 || token.indexOf('e') >= 0 || token.indexOf('E') >= 0) {
                    return Double.valueOf(token);
                }
                long l = Long.parseLong(token);
                // Integers that fit an int become Integer and larger ones become Long. For
                // example, 3000000000 gives Long. Anything else that fails to parse becomes
                // JSONException with the token's start position.
                return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
            } catch (NumberFormatException e) {
                throw new JSONException("Bad value '" + token + "' at " + start + ".");
            }
        }

        /** Reads the rest of a string whose opening quote was consumed. */
        private String string() {
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= s.length()) {
                    throw new JSONException("Unterminated string.");
                }
                char c = s.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (pos >= s.length()) {
                    throw new JSONException("Unterminated string.");
                }
                c = s.charAt(pos++);
                switch (c) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        try {
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (RuntimeException e) {
                            throw new JSONException("Bad \\u escape at " + pos + ".");
                        }
                        pos += 4;
                        break;
                    // Any other escaped character is kept as is, which covers \", \\ and \/.
                    default: sb.append(c);
                }
            }
        }
    }
}
