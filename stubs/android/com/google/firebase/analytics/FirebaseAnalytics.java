/*
 * Stand-in for Firebase Analytics: this host has no Firebase backend, so events and user
 * properties are only kept in memory (the last events, newest last) for a driver to read.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics {
    private static final int MAX_EVENTS = 100;
    private static FirebaseAnalytics sInstance;

    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    public static final Map<String, String> userProperties = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder(name);
        if (params != null) {
            sb.append(" {");
            String sep = "";
            for (String key : params.keySet()) {
                sb.append(sep).append(key).append('=').append(params.get(key));
                sep = ", ";
            }
            sb.append('}');
        }
        synchronized (events) {
            events.add(sb.toString());
            if (events.size() > MAX_EVENTS) {
                events.remove(0);
            }
        }
    }

    /**
     * Nothing is checked here, and a null value is stored, whereas Firebase removes the property
     * on null and limits name and value lengths.
     */
    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }
}
