/*
 * Handles broadcasts that carry a push message, whether delivered by Google Cloud Messaging or
 * fired by an alarm that PushMessagePlugin.schedule sets up with the same "m" extra. Send-error
 * and deleted-message broadcasts are only logged. Otherwise the "m" extra is URL-decoded and must
 * split into exactly three semicolon-separated parts (ticker, title, text). If AndroidPlugin
 * reports the foreground state, the parts go to the Unity object as a "receive;..." callback;
 * otherwise a status-bar notification is posted that reopens the AndroidPlugin activity.
 */
package com.rennonex.sc14.gametwist.pushmessage;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.rennonex.sc14.gametwist.AndroidPlugin;
import com.rennonex.sc14.gametwist.Plugin;
import com.rennonex.sc14.gametwist.R;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MessageReceiver extends BroadcastReceiver
{
    private static String TAG = "MessageReceiver";

    private static void UnitySendMessage(String message)
    {
        String unityObject = PushMessagePlugin.GetStaticUnityObjectName();
        Plugin.logInfo(TAG, "sending unity message: " + message + " " + unityObject);
        // Calls the "Callback" method on the Unity GameObject whose name PushMessagePlugin
        // supplies.
        UnityPlayer.UnitySendMessage(unityObject, "Callback", message);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);

        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
        {
            Plugin.logError(TAG, "send error: " + intent.getExtras().toString());
        }
        else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
        {
            Plugin.logError(TAG, "deleted messages on server: " + intent.getExtras().toString());
        }
        else
        {
            try
            {
                String message = intent.getExtras().getString("m");
                if (message != null)
                {
                    // This decode uses UTF-8 and turns '+' into a space.
                    message = URLDecoder.decode(message, "UTF-8");
                    Plugin.logInfo(TAG, message);
                    generateNotification(context, message);
                }
            }
            catch (UnsupportedEncodingException uee)
            {
                Plugin.logInfo(TAG, "unsupported encoding: " + uee.toString());
            }
        }

        // Reports success for ordered broadcasts on every path, including ignored or malformed
        // messages.
        setResultCode(Activity.RESULT_OK);
    }

    private static void generateNotification(Context context, String message)
    {
        // Expected format: ticker;title;text
        String[] parts = message.split(";");
        // split drops trailing empty strings. For example, "a;b;" yields 2 parts and "a;b;c;d"
        // yields 4, so both are silently discarded.
        if (parts.length != 3)
        {
            return;
        }

        String tickerText = parts[0];
        String title = parts[1];
        String text = parts[2];

        if (AndroidPlugin.getState() == AndroidPlugin.State.FOREGROUND)
        {
            UnitySendMessage("receive;" + tickerText + ";" + title + ";" + text);
        }
        else
        {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notificationIntent = new Intent(context, AndroidPlugin.class);
            // Brings an existing AndroidPlugin instance to the top instead of stacking a new one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            Notification notification = new Notification(R.drawable.blank, tickerText, System.currentTimeMillis());
            notification.setLatestEventInfo(context, title, text, pendingIntent);
            // Auto-cancel removes the notification once the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_LIGHTS;

            // The fixed id 0 means each new notification replaces the previous one rather than
            // adding another.
            notificationManager.notify(0, notification);
        }
    }
}
