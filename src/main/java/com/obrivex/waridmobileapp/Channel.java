/*
 * Base class for a way of sending a request. A subclass implements execute with a variable list of
 * string parameters and reports an int result code to the listener supplied at construction.
 */
package com.obrivex.waridmobileapp;

import android.content.Context;

public abstract class Channel {
    /**
     * Status codes delivered to onChannelResponse.
     */
    public static final int NETWORK_UNAVAILABLE = 0;
    public static final int OPERATION_COMPLETED = -1;

    protected Context _context;
    protected IChannelResponseListener _listener;

    Channel(Context context, Object listener) {
        _context = context;

        // A listener that does not implement the interface fails at construction, with a message
        // naming the object.
        try {
            _listener = (IChannelResponseListener) listener;
        } catch (ClassCastException e) {
            throw new ClassCastException(listener.toString() + " must implement Channel.IChannelResponseListener interface");
        }
    }

    public abstract void execute(String ... param);

    interface IChannelResponseListener {
        void onChannelResponse(int response_code);
    }
}
