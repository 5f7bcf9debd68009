package com.obrivex.json;

/**
 * Stand-in for the org.json-style XML converter. toJSONObject skips the prolog, comments and
 * DOCTYPE, ignores attributes and whitespace between tags, decodes entities and takes CDATA as
 * text. An element with child elements becomes a JSONObject; a repeated child name becomes a
 * JSONArray in document order; a text-only element becomes its trimmed text as a String; an
 * empty element becomes "".
 */
public class XML {

    public static JSONObject toJSONObject(String string) {
        if (string == null) {
            throw new JSONException("Null XML text.");
        }
        JSONObject jo = new JSONObject();
        int end = parseContent(string, 0, jo, new StringBuilder(), null);
        if (end < string.length()) {
            throw new JSONException("Unexpected text at " + end + ".");
        }
        return jo;
    }

    /**
     * Parses the content of an element up to and including its closing tag (or to the end of
     * the text when closingName is null). Child elements go into children, text into text.
     * Returns the position after the closing tag.
     */
    private static int parseContent(String s, int i, JSONObject children, StringBuilder text,
            String closingName) {
        int len = s.length();
        while (i < len) {
            char c = s.charAt(i);
            if (c != '<') {
                int lt = s.indexOf('<', i);
                if (lt < 0) {
                    lt = len;
                }
                text.append(unescape(s.substring(i, lt)));
                i = lt;
            } else if (s.startsWith("<!--", i)) {
                i = skipPast(s, i, "-->");
            } else if (s.startsWith("<![CDATA[", i)) {
                int close = s.indexOf("]]>", i);
                if (close < 0) {
                    throw new JSONException("Unclosed CDATA at " + i + ".");
                }
                text.append(s, i + 9, close);
                i = close + 3;
            } else if (s.startsWith("<?", i)) {
                i = skipPast(s, i, "?>");
            } else if (s.startsWith("<!", i)) {
                i = skipPast(s, i, ">");
            } else if (s.startsWith("</", i)) {
                int gt = s.indexOf('>', i);
                if (gt < 0) {
                    throw new JSONException("Unclosed tag at " + i + ".");
                }
                String name = s.substring(i + 2, gt).trim();
                if (!name.equals(closingName)) {
                    throw new JSONException("Mismatched close tag " + name + " at " + i + ".");
                }
                return gt + 1;
            } else {
                i = parseElement(s, i + 1, children);
            }
        }
        if (closingName != null) {
            throw new JSONException("Unclosed tag " + closingName + ".");
        }
        return i;
    }

    /** Parses one element whose '<' has been consumed and accumulates it into parent. */
    private static int parseElement(String s, int i, JSONObject parent) {
        int len = s.length();
        int start = i;
        while (i < len && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '/'
                && s.charAt(i) != '>') {
            i++;
        }
        String name = s.substring(start, i);
        if (name.length() == 0) {
            throw new JSONException("Missing tag name at " + start + ".");
        }
        // Attributes are skipped, honouring quotes so a '>' inside a value does not end the tag
        boolean empty = false;
        while (true) {
            if (i >= len) {
                throw new JSONException("Unclosed tag " + name + ".");
            }
            char c = s.charAt(i);
            if (c == '>') {
                i++;
                break;
            }
            if (c == '/' && s.startsWith("/>", i)) {
                i += 2;
                empty = true;
                break;
            }
            if (c == '"' || c == '\'') {
                int q = s.indexOf(c, i + 1);
                if (q < 0) {
                    throw new JSONException("Unclosed attribute value at " + i + ".");
                }
                i = q + 1;
            } else {
                i++;
            }
        }
        Object value = "";
        if (!empty) {
            JSONObject children = new JSONObject();
            StringBuilder text = new StringBuilder();
            i = parseContent(s, i, children, text, name);
            value = children.length() == 0 ? text.toString().trim() : children;
        }
        Object old = parent.opt(name);
        if (old == null) {
            parent.put(name, value);
        } else if (old instanceof JSONArray) {
            ((JSONArray) old).put(value);
        } else {
            parent.put(name, new JSONArray().put(old).put(value));
        }
        return i;
    }

    private static int skipPast(String s, int i, String end) {
        int e = s.indexOf(end, i);
        if (e < 0) {
            throw new JSONException("Unclosed markup at " + i + ".");
        }
        return e + end.length();
    }

    private static String unescape(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0) {
                sb.append(c);
                i++;
                continue;
            }
            String ent = s.substring(i + 1, semi);
            String rep = null;
            if (ent.equals("amp")) {
                rep = "&";
            } else if (ent.equals("lt")) {
                rep = "<";
            } else if (ent.equals("gt")) {
                rep = ">";
            } else if (ent.equals("quot")) {
                rep = "\"";
            } else if (ent.equals("apos")) {
                rep = "'";
            } else if (ent.startsWith("#")) {
                try {
                    int cp = ent.startsWith("#x") || ent.startsWith("#X")
                            ? Integer.parseInt(ent.substring(2), 16) : Integer.parseInt(ent.substring(1));
                    rep = new String(Character.toChars(cp));
                } catch (RuntimeException e) {
                    rep = null;
                }
            }
            if (rep == null) {
                sb.append(c);
                i++;
            } else {
                sb.append(rep);
                i = semi + 1;
            }
        }
        return sb.toString();
    }
}
