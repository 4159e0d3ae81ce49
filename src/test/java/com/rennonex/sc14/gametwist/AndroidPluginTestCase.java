package com.rennonex.sc14.gametwist;

import static org.junit.Assert.fail;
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
        UnityPlayer.messages.clear();
        controller = Robolectric.buildActivity(AndroidPlugin.class).setup();
        activity = controller.get();
    }

    @After
    public void destroyActivity()
    {
        controller.pause().stop().destroy();
    }

    // the messages sent to the Unity object so far, after the main looper has run what was posted to it
    protected static List<String> messages(String object)
    {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = new ArrayList<String>();
        synchronized (UnityPlayer.messages) {
            for (String line : UnityPlayer.messages)
                if (line.startsWith(object + ".Callback: "))
                    sent.add(line.substring(object.length() + ".Callback: ".length()));
        }
        return sent;
    }

    // waits up to five seconds for a message to the Unity object that starts with the prefix, and returns it
    protected static String awaitMessage(String object, String prefix) throws InterruptedException
    {
        for (int i = 0; i < 100; i++) {
            for (String message : messages(object))
                if (message.startsWith(prefix))
                    return message;
            Thread.sleep(50);
        }
        fail("no message " + prefix + " to " + object + " in " + messages(object));
        return null;
    }
}
