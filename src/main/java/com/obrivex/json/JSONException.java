package com.obrivex.json;

/**
 * Stand-in for the org.json-style JSONException: unchecked, thrown on a missing key, a type
 * mismatch or malformed JSON/XML text.
 */
public class JSONException extends RuntimeException {

    public JSONException(String message) {
        super(message);
    }
}
