package com.obrivex.waridmobileapp;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Receives GCM messages and posts a notification that opens NotificationActivity with the title
 * and body as extras.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver{
	
	public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    private static final String MSG_KEY = "alert";


	@Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            // Only regular messages produce a notification
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                sendNotification(context, extras);
            }
        }
    }
	
	@SuppressLint("InlinedApi")
	private void sendNotification(Context context,Bundle msg) {
		// The "alert" value is expected as "title|body", with the pipe escaped because split takes
		// a regex. For example, "Offer|Get 100 SMS" gives title "Offer" and body "Get 100 SMS".
		// Segments after the second are ignored. A value without a pipe is the body under the app
		// name. Without the key, the app name and push_msg_empty are used.
		String msgPart = msg.getString(MSG_KEY);
		String title = context.getResources().getString(R.string.app_name);
		String body = context.getResources().getString(R.string.push_msg_empty);
		if (msgPart != null){
			String[] msgParts = msgPart.split("\\|", -1);
			if (msgParts.length > 1) {
				title = msgParts[0];
				body = msgParts[1];
			} else {
				body = msgPart;
			}
		}
        mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notifyIntent = new Intent(context, NotificationActivity.class);
        notifyIntent.putExtra(NotificationActivity.PUSH_TITLE, title);
        notifyIntent.putExtra(NotificationActivity.PUSH_MSG, body);
        // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TASK replaces
        // whatever task was there.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused and its
        // extras are replaced by the latest push.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.app_icon)
        .setContentTitle(title)
        .setStyle(new NotificationCompat.BigTextStyle()
        .bigText(body))
        .setContentText(body)
        .setAutoCancel(true)
        .setDefaults(23)
        .setContentIntent(contentIntent);

        // The fixed ID means each new push replaces the previous notification instead of adding
        // another.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
