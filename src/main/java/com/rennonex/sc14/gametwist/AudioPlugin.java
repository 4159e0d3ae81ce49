package com.rennonex.sc14.gametwist;

import android.content.Context;
import android.media.AudioManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Reports the music stream mute state to Unity as "sound;muted" or "sound;unmuted": once in Init,
 * then on each change.
 */
public class AudioPlugin extends Plugin {
    private static final String TAG = "AndroidPlugin";

    private boolean mIsMuted = false;
    @Override
    public String GetUnityObjectName() {
        return "AudioPluginManager";
    }
    
    class UpdateTask extends TimerTask {
        
        /**
         * Runs on the Timer thread. It sends only when the state flips, so a steady volume sends
         * nothing.
         */
        public void run() {

            AudioManager audio = (AudioManager) AndroidPlugin.CurrentActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            float currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

            boolean newIsMuted;
            // Only a volume of exactly 0 counts as muted. Any nonzero index is unmuted.
            if (currentVolume == 0) {
                newIsMuted = true;
            } else {
                newIsMuted = false;
            }
            // check if value has changed and send accordingly
            if (newIsMuted != mIsMuted) {
                mIsMuted = newIsMuted;
                
                if (mIsMuted == true) {
                    UnitySendMessage("sound;muted");
                    
                } else {
                    UnitySendMessage("sound;unmuted");
                }
            }
        }
    };
    
    private Timer mUpdateTimer;
    
    /**
     * A non-integer updateInterval makes Init throw NumberFormatException before anything is sent.
     */
    public void Init(String updateInterval) {
        
        Integer.parseInt(updateInterval);
        
        
        AndroidPlugin.CurrentActivity.getVolumeControlStream();

        AudioManager audio = (AudioManager) AndroidPlugin.CurrentActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        float currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        if (currentVolume == 0) {
            mIsMuted = true;
        } else {
            mIsMuted = false;
        }

        logInfo(TAG, "sound muted = " + mIsMuted);

        // send the current SND volume to the unity thread
        // this call comes from the Unity init and is therefore called from within the unity thread context. We can send.
        if (mIsMuted == true) {
            UnitySendMessage("sound;muted");
        } else {
            UnitySendMessage("sound;unmuted");
        }

        //// Create a new Timer, after which an update task shall happen ////
        mUpdateTimer = new Timer();
        // First check runs at once, then every 1000 ms. Because mIsMuted is already set, the first
        // check stays silent unless the volume changed.
        mUpdateTimer.scheduleAtFixedRate(new UpdateTask(), 0, 1000);
    }
}
