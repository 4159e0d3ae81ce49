/*
 * Drives PushMessagePlugin and checks three outputs: messages to "PushMessageAndroidManager",
 * alarms in Robolectric's AlarmManager shadow, and notifications in the NotificationManager
 * shadow. Scheduled messages become RTC alarms, which Device.fireAlarmsDueAt fires for a chosen
 * clock time. Pausing the activity controller puts the app in the background, where a fired
 * message becomes a notification; once resumed, it goes to the receiver instead.
 */
package com.rennonex.sc14.gametwist.pushmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.rennonex.sc14.gametwist.AndroidPlugin;
import com.rennonex.sc14.gametwist.AndroidPluginTestCase;
import com.rennonex.sc14.gametwist.Device;

import org.junit.Test;

import java.util.List;

public class PushMessagePluginTest extends AndroidPluginTestCase
{
    private static final String UNITY = "PushMessageAndroidManager";

    private PushMessagePlugin push()
    {
        return (PushMessagePlugin) AndroidPlugin.PushMessagePlugin;
    }

    private List<Notification> notifications()
    {
        messages(UNITY);
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private AlarmManager alarms()
    {
        return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void registerAnswersTheIdAndKeepsIt() throws Exception
    {
        // The registrations list is static, so it is cleared to count only this test's
        // registrations.
        GoogleCloudMessaging.registrations.clear();
        push().register("sender-1");
        String first = awaitMessages(UNITY, 1).get(0);
        push().register("sender-1");
        assertTrue(first.startsWith("register;com.rennonex.sc14.gametwist:sender-1:"));
        assertEquals(first, messages(UNITY).get(1));
        // A second register answers the same id without registering again.
        assertEquals(1, GoogleCloudMessaging.registrations.size());
    }

    @Test
    public void aScheduledMessageIsANotificationInTheBackgroundAndSentToUnityInTheForeground()
    {
        controller.pause();
        long before = System.currentTimeMillis();
        push().schedule("1", "Ticker", "Title", "Text", "60");
        long due = shadowOf(alarms()).peekNextScheduledAlarm().getTriggerAtMs();
        // "60" is a delay in seconds: the due time falls 60000 ms after the moment schedule read
        // the clock, which lies between before and now.
        assertTrue(due >= before + 60000 && due <= System.currentTimeMillis() + 60000);
        // One millisecond early fires nothing.
        Device.fireAlarmsDueAt(activity, due - 1);
        assertEquals(0, notifications().size());

        Device.fireAlarmsDueAt(activity, due);
        Notification shown = notifications().get(0);
        assertEquals("Ticker", shown.tickerText.toString());
        assertEquals("Title", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        controller.resume();
        // With "0" the alarm is due at once, and Long.MAX_VALUE fires every alarm still scheduled.
        push().schedule("2", "Ticker", "Title", "Text", "0");
        Device.fireAlarmsDueAt(activity, Long.MAX_VALUE);
        assertEquals("[receive;Ticker;Title;Text]", messages(UNITY).toString());
        // Still one notification: in the foreground the message went to the receiver, not the
        // notification bar.
        assertEquals(1, notifications().size());
    }

    @Test
    public void cancelledSchedulesLeaveNoAlarm()
    {
        push().schedule("1", "T", "T", "M", "60");
        push().schedule("2", "T", "T", "M", "60");
        push().schedule("3", "T", "T", "M", "60");
        push().cancelSchedule("1");
        // Alarms are told apart by the schedule id, so cancelling "1" leaves the other two.
        assertEquals(2, shadowOf(alarms()).getScheduledAlarms().size());
        push().cancelAllSchedules();
        assertEquals(0, shadowOf(alarms()).getScheduledAlarms().size());
    }

    @Test
    public void aPushMessageIsShownButDeletedMessagesAreNot()
    {
        controller.pause();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(activity.getPackageName());
        // The deleted-messages copy is made with new Intent(push), so its message_type does not
        // carry over into the push sent below.
        activity.sendBroadcast(new Intent(push).putExtra("message_type", GoogleCloudMessaging.MESSAGE_TYPE_DELETED));
        assertEquals(0, notifications().size());
        // The "m" extra is URL-encoded and ";"-separated; its third field, "A new level!", becomes
        // the notification text.
        activity.sendBroadcast(push.putExtra("m", "News%3BGametwist%3BA+new+level%21"));
        assertEquals("A new level!", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
