// Stand-in for Unity's player (com.unity3d.player.UnityPlayer), the engine that hosts this plug-in; not Unity's code.
// It keeps the current activity and prints each message that the plug-ins send to the game's scripts.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer
{
    public static Activity currentActivity;

    // every message sent, as "object.method: message"; timers and background threads add to it too
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String object, String method, String message)
    {
        String line = object + "." + method + ": " + message;
        System.out.println("UnitySendMessage " + line);
        messages.add(line);
    }
}
