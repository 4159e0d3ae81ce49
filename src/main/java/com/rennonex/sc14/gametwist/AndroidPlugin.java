/*
 * Acts as the Unity player activity and hosts a fixed set of native plugins. onCreate builds each
 * plugin, publishes it in a static field so other code can reach it, and adds it to mPlugins. The
 * order of that list is the order in which start, stop, destroy, activity results and key presses
 * are forwarded. The activity itself and its private preferences are also shared statically, and a
 * static state records whether the activity is in the foreground, in the background or not alive.
 */
package com.rennonex.sc14.gametwist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;

import com.rennonex.sc14.gametwist.iab.IabPlugin;
import com.rennonex.sc14.gametwist.pushmessage.PushMessagePlugin;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

public class AndroidPlugin extends UnityPlayerActivity {
    /**
     * Assigned in onCreate and replaced whenever the activity is created again.
     */
    public static Plugin FacebookPlugin;
    public static Plugin WebViewPlugin;
    public static Plugin LicenseForwarder;
    public static Plugin NativeToolsPlugin;
    public static Plugin AudioPlugin;
    public static Plugin AdMobPlugin;
    public static Plugin FlurryPlugin;
    public static Plugin IabPlugin;
    public static Plugin PushMessagePlugin;
    public static Plugin HasOffersPlugin;
    
    /**
     * Null until onCreate; only plugins in this list receive forwarded callbacks.
     */
    private ArrayList<Plugin> mPlugins;

    /**
     * Preferences private to this activity, shared statically so plugins can read and write them.
     */
    public static SharedPreferences Prefs;
    /**
     * Plugins such as the audio one use this to reach system services.
     */
    public static Activity CurrentActivity;

    public static boolean isLogEnabled = false;
    
    
    public enum State {
        FOREGROUND,
        BACKGROUND,
        NOT_ACTIVE,
    };
    
    /**
     * NOT_ACTIVE before onCreate and after onDestroy, BACKGROUND after onCreate or onPause,
     * FOREGROUND after onResume.
     */
    private static State mState = State.NOT_ACTIVE;
    
    


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A newly created activity counts as background until onResume moves it to the foreground.
        mState = State.BACKGROUND;

        CurrentActivity = this;
        Prefs = getPreferences(Context.MODE_PRIVATE);

        mPlugins = new ArrayList<Plugin>();

        FacebookPlugin = new FacebookPlugin();
        mPlugins.add(FacebookPlugin);

        WebViewPlugin = new WebViewPlugin();
        mPlugins.add(WebViewPlugin);

        LicenseForwarder = new LicenseForwarder();
        mPlugins.add(LicenseForwarder);

        NativeToolsPlugin = new NativeToolsPlugin();
        mPlugins.add(NativeToolsPlugin);
        
        AudioPlugin = new AudioPlugin();
        mPlugins.add(AudioPlugin);

        AdMobPlugin = new AdMobPlugin();
        mPlugins.add(AdMobPlugin);
        
        FlurryPlugin = new FlurryPlugin();
        mPlugins.add(FlurryPlugin);

        IabPlugin = new IabPlugin();
        mPlugins.add(IabPlugin);

        PushMessagePlugin = new PushMessagePlugin();
        mPlugins.add(PushMessagePlugin);

        HasOffersPlugin = new HasOffersPlugin();
        mPlugins.add(HasOffersPlugin);
    }

    @Override
    public void onDestroy() {
        mState = State.NOT_ACTIVE;
        
        // Plugins are torn down before the base activity's own destroy runs.
        for (Plugin plugin : mPlugins) {
            plugin.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        mState = State.FOREGROUND;
    }

    @Override
    public void onPause() {
        super.onPause();
        mState = State.BACKGROUND;
    }

    @Override
    protected void onStart() {
        super.onStart();

        for (Plugin plugin : mPlugins) {
            plugin.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        for (Plugin plugin : mPlugins) {
            plugin.onStop();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every plugin sees every result, so each one has to ignore request codes it did not
        // issue.
        for (Plugin plugin : mPlugins) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean nativeHasHandledTheKey = false;

        // iterate over all plugins, because all of them can be interested in the key
        for (Plugin plugin : mPlugins) {
            // There is no early exit, so a key claimed by one plugin still reaches all the others.
            if (plugin.onKeyDown(keyCode, event)) {
                nativeHasHandledTheKey = true;
            }
        }

        // The base activity handles the key only when no plugin claimed it, because the ||
        // short-circuits otherwise.
        return nativeHasHandledTheKey || super.onKeyDown(keyCode, event);
    }
    
    /**
     * Static so plugins can query it without holding the activity.
     */
    public static State getState() {
        return mState;
    }
}
