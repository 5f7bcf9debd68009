/*
 * Lazily created singleton that builds a new channel on each call: "SMS" gives an SMSChannel,
 * "Dial" gives a DialChannel, and any other mode gives null.
 */
package com.obrivex.waridmobileapp;

import android.content.Context;

public class ChannelFactory {
    private static ChannelFactory _channelFactory;

    private ChannelFactory() {
    }

    public static ChannelFactory getInstance() {
        if (_channelFactory == null)
            _channelFactory = new ChannelFactory();
        return _channelFactory;
    }

    public Channel getChannel(Context context, Object listener, String mode) {
        Channel channel = null;

        // The mode match is exact and case-sensitive, so "sms" returns null.
        if (mode.equals("SMS"))
            channel = new SMSChannel(context, listener);
        else if (mode.equals("Dial"))
            channel = new DialChannel(context, listener);

        return channel;
    }
}
