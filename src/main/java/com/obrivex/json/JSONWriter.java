/*
 * Streams one compact JSON object, possibly nested, to a Writer through chained object, key, value
 * and endObject calls. The mode, comma and depth fields together reject calls made out of order.
 * Values and keys are encoded with JSONObject's valueToString and quote.
 */
package com.obrivex.json;

import java.io.IOException;
import java.io.Writer;

/**
 * Stand-in for the org.json-style JSONWriter: writes compact JSON objects to a Writer. Modes:
 * 'i' initial, 'o' inside an object expecting a key, 'k' after a key expecting a value,
 * 'd' done (after the outermost endObject).
 */
public class JSONWriter {

    protected char mode;
    protected Writer writer;
    private boolean comma;
    private int depth;

    public JSONWriter(Writer w) {
        this.mode = 'i';
        this.writer = w;
    }

    private void append(String s) {
        try {
            writer.write(s);
        } catch (IOException e) {
            // Wraps IOException in the unchecked JSONException, so callers need not declare it.
            throw new JSONException(e.toString());
        }
    }

    public JSONWriter object() {
        // Mode 'k' allows a nested object to be the value of the key just written.
        if (mode != 'i' && mode != 'k') {
            throw new JSONException("Misplaced object.");
        }
        append("{");
        depth++;
        mode = 'o';
        // A new object starts with no comma pending, so its first key gets no leading separator.
        comma = false;
        return this;
    }

    public JSONWriter key(String s) {
        if (mode != 'o' || s == null) {
            throw new JSONException("Misplaced key.");
        }
        if (comma) {
            append(",");
        }
        append(JSONObject.quote(s) + ":");
        mode = 'k';
        return this;
    }

    public JSONWriter value(Object o) {
        if (mode != 'k') {
            throw new JSONException("Misplaced value.");
        }
        append(JSONObject.valueToString(o));
        mode = 'o';
        comma = true;
        return this;
    }

    public JSONWriter value(long l) {
        return value(Long.valueOf(l));
    }

    public JSONWriter value(boolean b) {
        return value(Boolean.valueOf(b));
    }

    public JSONWriter endObject() {
        if (mode != 'o') {
            throw new JSONException("Misplaced endObject.");
        }
        append("}");
        depth--;
        // Once depth is back to 0, mode 'd' is accepted by no method, so every later call throws.
        mode = depth == 0 ? 'd' : 'o';
        comma = true;
        return this;
    }
}
