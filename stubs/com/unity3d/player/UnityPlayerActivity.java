// Stand-in for Unity's activity (com.unity3d.player.UnityPlayerActivity); not Unity's code.
// Unity's activity shows the game; this one only makes itself the player's current activity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
