/*
 * Bridges Unity calls to Google Cloud Messaging registration and to locally scheduled push-style
 * messages. register first looks for a cached registration id in AndroidPlugin.Prefs. The cached
 * id is valid only while the stored app versionCode matches the current one and the stored expiry
 * has not passed. Otherwise it starts a background task that registers with GCM, persists the id
 * with version and expiry, and reports "register;<id>" to Unity. schedule sets an AlarmManager
 * alarm whose broadcast reaches MessageReceiver with a "ticker;title;msg" payload.
 * mScheduleIntents maps caller ids to their PendingIntents so alarms can be replaced or cancelled
 * later.
 */
package com.rennonex.sc14.gametwist.pushmessage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.rennonex.sc14.gametwist.AndroidPlugin;
import com.rennonex.sc14.gametwist.Plugin;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class PushMessagePlugin extends Plugin
{
    /**
     * 1000 * 3600 * 24 * 7 = 604,800,000 ms (seven days), which still fits in int arithmetic
     * before widening to long.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;

    public static final String PROPERTY_REG_ID = "registrationId";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";

    private static String TAG = "PushMessagePlugin";

    /**
     * Static, so request codes are shared across plugin instances. Each new schedule id takes the
     * next value, and codes are not reused after cancellation.
     */
    private static int nextRequestCode = 1;
    private GoogleCloudMessaging mGcm;
    private String mSenderId;
    private String mRegId;
    private Hashtable<String, PushIntent> mScheduleIntents = new Hashtable<String, PushIntent>();

    @Override
    public String GetUnityObjectName()
    {
        return "PushMessageAndroidManager";
    }

    public static String GetStaticUnityObjectName()
    {
        return "PushMessageAndroidManager";
    }

    public void register(String senderId)
    {
        mSenderId = senderId;

        logInfo(TAG, "registering with sender id: " + senderId);

        mRegId = getRegistrationId(AndroidPlugin.CurrentActivity);
        // An empty string means there is no usable cached id: it is missing, was stored under
        // another app version, or has expired.
        if (mRegId.length() == 0)
        {
            logInfo(TAG, "regId not found, registering in background");
            registerBackground();
        }
        else
        {
            logInfo(TAG, "regId found");
            UnitySendMessage("register;" + mRegId);
        }

        // The background task creates this client itself if it runs before this assignment.
        mGcm = GoogleCloudMessaging.getInstance(AndroidPlugin.CurrentActivity);
    }

    private String getRegistrationId(Context context)
    {
        String registrationId = AndroidPlugin.Prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0)
        {
            logInfo(TAG, "regId not found in prefs");
            return "";
        }

        // A missing version reads as Integer.MIN_VALUE, which fails the comparison with the real
        // versionCode and forces re-registration.
        int registeredVersion = AndroidPlugin.Prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion || isRegistrationExpired())
        {
            logInfo(TAG, "App version changed or registration expired.");
            return "";
        }
        return registrationId;
    }

    private void registerBackground()
    {
        // AsyncTask.execute is run on the UI thread, where the platform requires it to be called.
        AndroidPlugin.CurrentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                new RegisterAsyncTask().execute(null, null, null);
            }
        });
    }

    private void setRegistrationId(Context context, String regId)
    {
        int appVersion = getAppVersion(context);

        logInfo(TAG, "Saving regId on app version " + appVersion);

        SharedPreferences.Editor editor = AndroidPlugin.Prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // The expiry is now plus seven days; isRegistrationExpired compares against it.
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;

        logInfo(TAG, "Setting registration expiry time to " + new Timestamp(expirationTime));

        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        // commit writes the preferences synchronously.
        editor.commit();
    }

    private boolean isRegistrationExpired()
    {
        // A missing expiry defaults to -1, so the registration counts as expired.
        long expirationTime = AndroidPlugin.Prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        return System.currentTimeMillis() > expirationTime;
    }

    private static int getAppVersion(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Wraps the checked exception; this is reached only if the app's own package cannot be
            // looked up.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public void schedule(String id, String ticker, String title, String msg, String seconds)
    {
        logInfo(TAG, "Scheduling a message: " + id);

        Calendar cal = Calendar.getInstance();
        // Throws NumberFormatException on non-numeric input. For example, "30" sets the alarm 30
        // seconds from now.
        int sec = Integer.parseInt(seconds);
        cal.add(Calendar.SECOND, sec);

        Intent intent = new Intent(AndroidPlugin.CurrentActivity, MessageReceiver.class);
        StringBuilder builder = new StringBuilder();
        builder.append(ticker).append(";");
        builder.append(title).append(";");
        builder.append(msg);
        intent.putExtra("m", builder.toString());

        // Reuse the request code of an existing schedule so its pending intent gets replaced
        PushIntent existing = mScheduleIntents.get(id);
        // Example: the first id "a" gets code 1 and the counter moves to 2. Rescheduling "a"
        // reuses code 1, while a new id "b" gets 2.
        int code = nextRequestCode;

        if (existing != null)
        {
            code = existing.RequestCode;
        }
        else
        {
            nextRequestCode++;
        }

        // With the same request code and intent, FLAG_UPDATE_CURRENT returns the existing
        // PendingIntent with the new extras. Setting it again then replaces the earlier alarm.
        PendingIntent sender = PendingIntent.getBroadcast(AndroidPlugin.CurrentActivity,
                code,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        logInfo(TAG, "scheduling pending intent with request code: " + code);

        PushIntent p = new PushIntent();
        p.PendingIntent = sender;
        p.RequestCode = code;
        mScheduleIntents.put(id, p);

        AlarmManager am = (AlarmManager)AndroidPlugin.CurrentActivity.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
    }

    public void cancelSchedule(String id)
    {
        PushIntent intent = mScheduleIntents.get(id);
        // Unknown ids are ignored.
        if (intent != null)
        {
            logInfo(TAG, "canceling pending intent: " + intent.RequestCode);
            AlarmManager am = (AlarmManager)AndroidPlugin.CurrentActivity.getSystemService(Context.ALARM_SERVICE);
            am.cancel(intent.PendingIntent);
            mScheduleIntents.remove(id);
        }
    }

    public void cancelAllSchedules()
    {
        // Iterates over a copy of the keys because cancelSchedule removes entries from the map.
        for (String key : new ArrayList<String>(mScheduleIntents.keySet()))
        {
            cancelSchedule(key);
        }
    }

    /**
     * Pairs a scheduled PendingIntent with the request code used to create it, so rescheduling the
     * same id can reuse that code.
     */
    private class PushIntent
    {
        public PendingIntent PendingIntent;
        public int RequestCode;
    }

    private class RegisterAsyncTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... params) 
        {
            try
            {
                if (mGcm == null)
                {
                    mGcm = GoogleCloudMessaging.getInstance(AndroidPlugin.CurrentActivity);
                }

                // GCM register blocks on the network, which is why it runs in doInBackground. On
                // IOException nothing is stored and Unity receives no register message.
                mRegId = mGcm.register(mSenderId);
                setRegistrationId(AndroidPlugin.CurrentActivity, mRegId);
                UnitySendMessage("register;" + mRegId);
            }
            catch (IOException ex)
            {
                logInfo(TAG, "error registering: " + ex.getMessage());
            }

            return "";
        }
    }
}
