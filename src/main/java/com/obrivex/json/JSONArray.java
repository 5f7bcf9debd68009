package com.obrivex.json;

import java.util.ArrayList;

/**
 * Stand-in for the org.json-style JSONArray: an ordered list of values (null allowed), with only
 * the members the app calls.
 */
public class JSONArray {

    private final ArrayList<Object> list = new ArrayList<Object>();

    public JSONArray() {
    }

    public int length() {
        return list.size();
    }

    public JSONArray put(Object value) {
        list.add(value);
        return this;
    }

    public JSONObject getJSONObject(int index) {
        Object o = index >= 0 && index < list.size() ? list.get(index) : null;
        if (o instanceof JSONObject) {
            return (JSONObject) o;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
    }

    /** Compact JSON text. */
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(JSONObject.valueToString(list.get(i)));
        }
        return sb.append(']').toString();
    }
}
