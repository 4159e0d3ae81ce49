/*
 * Base class for the native plugins that Unity calls into. Each subclass names the Unity object
 * that receives its callbacks, may override the no-op lifecycle, key and activity-result hooks,
 * and reports back through UnitySendMessage. The static log helpers print only while
 * AndroidPlugin.isLogEnabled is set.
 */
package com.rennonex.sc14.gametwist;

import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public abstract class Plugin
{
    protected List<String> mUnityMessages;
    
    public abstract String GetUnityObjectName();    

    public void onStart()
    {
    }

    public void onStop()
    {
    }

    public void onDestroy()
    {
    }
    
    public static void logWarning(String tag, String log){
        if (AndroidPlugin.isLogEnabled)
            Log.w(tag, log);
    }
    public static void logInfo(String tag, String log){
        if (AndroidPlugin.isLogEnabled)
            Log.i(tag, log);
    }
    public static void logError(String tag, String log){
        if (AndroidPlugin.isLogEnabled)
            Log.e(tag, log);
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Returning false leaves the key event unhandled.
    	return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }
    
    protected void AddUnityMessage(String message)
    {
        logInfo("Plugin", "adding unity message: " + message);
            
        // The list is created on first use, so it stays null until a message is added.
        if (mUnityMessages == null)
            mUnityMessages = new ArrayList<String>();

        mUnityMessages.add(message);
    }

    protected void UnitySendMessage(String message)
    {
        logInfo("Plugin", "sending unity message: " + message + " " + GetUnityObjectName());
        // Every message goes to the method "Callback" on the object named by the subclass.
        UnityPlayer.UnitySendMessage(GetUnityObjectName(), "Callback", message);
    }



}
