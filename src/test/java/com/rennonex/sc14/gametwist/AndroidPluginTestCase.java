package com.rennonex.sc14.gametwist;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

// Starts AndroidPlugin as Android does, and reads what the plug-ins send to Unity.
@RunWith(RobolectricTestRunner.class)
public abstract class AndroidPluginTestCase
{
    protected ActivityController<AndroidPlugin> controller;
    protected AndroidPlugin activity;

    @Before
    public void startActivity()
    {
        // UnityPlayer.messages is static, so it is cleared before each test to hold only that
        // test's messages.
        UnityPlayer.messages.clear();
        controller = Robolectric.buildActivity(AndroidPlugin.class).setup();
        activity = controller.get();
    }

    @After
    public void destroyActivity()
    {
        // The full order pause, stop, destroy, so the next test starts from NOT_ACTIVE.
        controller.pause().stop().destroy();
    }

    // the messages sent to the Unity object so far, after the main looper has run what was posted to it
    protected static List<String> messages(String object)
    {
        // Idled first, so messages the plug-ins posted to the main thread are included.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = new ArrayList<String>();
        // Read under the list's own lock, while other threads may still add to it.
        synchronized (UnityPlayer.messages) {
            // "AudioPluginManager.Callback: sound;muted" becomes "sound;muted".
            for (String line : UnityPlayer.messages)
                if (line.startsWith(object + ".Callback: "))
                    sent.add(line.substring(object.length() + ".Callback: ".length()));
        }
        return sent;
    }

    // waits up to five seconds for at least count messages to the Unity object, and returns them all
    protected static List<String> awaitMessages(String object, int count) throws InterruptedException
    {
        // 100 rounds of 50 ms make the five seconds; on timeout the shorter list is returned, so
        // the assertion shows what arrived.
        for (int i = 0; i < 100 && messages(object).size() < count; i++)
            Thread.sleep(50);
        return messages(object);
    }
}
