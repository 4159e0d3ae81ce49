package com.rennonex.sc14.gametwist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The example: does Unity's part, and the device's. Under Robolectric it starts AndroidPlugin, then replays the calls
 * file that the system property "calls" names, a line a call:
 *   <plug-in field of AndroidPlugin> | <method> | <argument> | ...   as a Unity script calls it, by name
 *   host | back, pause, resume, wait | <ms>, volume | <music volume>, push | <ticker;title;text>
 * After each line it lets the main looper and background work settle. UnityPlayer prints every UnitySendMessage;
 * this prints what a call returns and each notification shown. It is no test: the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    /**
     * Built in replay, not in the constructor, because Robolectric's environment is only ready
     * once the test runs.
     */
    private ActivityController<AndroidPlugin> mController;
    private Notification mShown;

    @Test
    public void replay() throws Exception
    {
        mController = Robolectric.buildActivity(AndroidPlugin.class).setup();
        Device.provideBilling(mController.get().getApplication());
        Device.provideLicensing(mController.get().getApplication());

        // One replay line per call; the file is read whole before the first call runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Blank lines and lines whose very first character is "#" are skipped; an indented "#"
            // is read as a call.
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            // Spaces around each bar are dropped, and the -1 limit keeps trailing empty fields, so
            // "P | M | a | " passes "a" and "".
            String[] words = line.split("\\s*\\|\\s*", -1);
            // A host line without an argument passes null; only wait and volume read it.
            if (words[0].equals("host"))
                host(words[1], words.length > 2 ? words[2] : null);
            else
                call(words[0], words[1], Arrays.copyOfRange(words, 2, words.length));
            settle();
        }
        mController.pause().stop().destroy();
    }

    // as Unity's AndroidJavaObject.Call: the method of that name, with as many strings as there are arguments
    private void call(String plugin, String method, String[] arguments) throws Exception
    {
        // The field is read with a null target, so it must be a public static field of
        // AndroidPlugin.
        Object target = AndroidPlugin.class.getField(plugin).get(null);
        Class<?>[] types = new Class<?>[arguments.length];
        Arrays.fill(types, String.class);
        // Only a public method whose parameters are all String, as many as the arguments, matches.
        Method m = target.getClass().getMethod(method, types);
        // The cast spreads the array over the parameters instead of passing it as one argument.
        Object result = m.invoke(target, (Object[]) arguments);
        // Void methods return null and print nothing.
        if (result != null)
            System.out.println("< " + result);
    }

    private void host(String what, String argument) throws Exception
    {
        AndroidPlugin activity = mController.get();
        if (what.equals("back")) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } else if (what.equals("pause")) {
            // Android's order: pause before stop, and start before resume.
            mController.pause().stop();
        } else if (what.equals("resume")) {
            mController.start().resume();
        } else if (what.equals("wait")) {
            long ms = Long.parseLong(argument);
            // Real sleep first, so System.currentTimeMillis has moved on by the time alarms are
            // checked; the looper clock then moves by the same amount.
            Thread.sleep(ms);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
            Device.fireAlarmsDueAt(activity, System.currentTimeMillis());
        } else if (what.equals("volume")) {
            AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, Integer.parseInt(argument), 0);
        } else if (what.equals("push")) {
            // The text goes into extra "m" URL-encoded: "a b;c" becomes "a+b%3Bc".
            activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(activity.getPackageName())
                    .putExtra("m", URLEncoder.encode(argument, "UTF-8")));
        } else {
            // An unknown host word ends the whole replay.
            throw new IllegalArgumentException("unknown host line: " + what);
        }
    }

    // runs what was posted to the main looper until no message has come for a quarter of a second
    private void settle() throws InterruptedException
    {
        // quiet counts rounds in a row in which no UnityPlayer message arrived; five 50 ms rounds
        // make the quarter second, and any new message resets it to 0.
        for (int quiet = 0, sent = -1; quiet < 5; quiet = sent == UnityPlayer.messages.size() ? quiet + 1 : 0) {
            sent = UnityPlayer.messages.size();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        NotificationManager notifications = (NotificationManager) mController.get().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Only the first notification is looked at, compared by identity, so each new Notification
        // object prints once.
        if (!shown.isEmpty() && shown.get(0) != mShown) {
            mShown = shown.get(0);
            System.out.println("notification: " + mShown.tickerText + " | " + mShown.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + mShown.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
