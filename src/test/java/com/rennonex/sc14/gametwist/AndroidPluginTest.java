/*
 * Checks AndroidPlugin and its plug-ins under Robolectric. Each test starts from the activity that
 * AndroidPluginTestCase sets up and reads what the plug-ins send to Unity through messages and
 * awaitMessages. The tests cover lifecycle state tracking, logging, memory reports, audio mute
 * reports, the web view, the AdMob banner, and the Flurry and HasOffers sessions. The SDK checks
 * compare against the calls lists that FlurryAgent, AdView and MobileAppTracker record.
 */
package com.rennonex.sc14.gametwist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdView;
import com.mobileapptracker.MobileAppTracker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class AndroidPluginTest extends AndroidPluginTestCase
{
    @Test
    public void startCreatesThePluginsAndTracksTheState()
    {
        // A second activity is only created here, so CurrentActivity must point to it and the
        // state must stay BACKGROUND until it is resumed.
        ActivityController<AndroidPlugin> started = Robolectric.buildActivity(AndroidPlugin.class).create();
        assertEquals(AndroidPlugin.State.BACKGROUND, AndroidPlugin.getState());
        assertSame(started.get(), AndroidPlugin.CurrentActivity);
        assertTrue(AndroidPlugin.Prefs != null);
        assertTrue(AndroidPlugin.FacebookPlugin instanceof FacebookPlugin && AndroidPlugin.WebViewPlugin instanceof WebViewPlugin
                && AndroidPlugin.LicenseForwarder instanceof LicenseForwarder && AndroidPlugin.NativeToolsPlugin instanceof NativeToolsPlugin
                && AndroidPlugin.AudioPlugin instanceof AudioPlugin && AndroidPlugin.AdMobPlugin instanceof AdMobPlugin
                && AndroidPlugin.FlurryPlugin instanceof FlurryPlugin
                && AndroidPlugin.IabPlugin instanceof com.rennonex.sc14.gametwist.iab.IabPlugin
                && AndroidPlugin.PushMessagePlugin instanceof com.rennonex.sc14.gametwist.pushmessage.PushMessagePlugin
                && AndroidPlugin.HasOffersPlugin instanceof HasOffersPlugin);

        started.start().resume();
        assertEquals(AndroidPlugin.State.FOREGROUND, AndroidPlugin.getState());
        started.pause();
        assertEquals(AndroidPlugin.State.BACKGROUND, AndroidPlugin.getState());
        started.stop().destroy();
        assertEquals(AndroidPlugin.State.NOT_ACTIVE, AndroidPlugin.getState());
    }

    @Test
    public void enableLogTurnsThePluginsLoggingOnAndOff()
    {
        NativeToolsPlugin tools = (NativeToolsPlugin) AndroidPlugin.NativeToolsPlugin;
        HasOffersPlugin hasOffers = (HasOffersPlugin) AndroidPlugin.HasOffersPlugin;

        // With logging on, a TrackAction made before any session still writes exactly one
        // HasOffersPlugin log line.
        tools.EnableLog("1");
        hasOffers.TrackAction("level");
        assertEquals(1, ShadowLog.getLogsForTag("HasOffersPlugin").size());

        tools.EnableLog("0");
        hasOffers.TrackAction("level");
        // The count stays at 1, showing that EnableLog("0") stops any further line.
        assertEquals(1, ShadowLog.getLogsForTag("HasOffersPlugin").size());
    }

    @Test
    public void memoryFiguresAreReportedAsText()
    {
        NativeToolsPlugin tools = (NativeToolsPlugin) AndroidPlugin.NativeToolsPlugin;
        assertTrue(tools.GetTotalMemoryConsumption().matches("\\d+"));
        // Nine key=value figures in fixed order, separated by commas, with no trailing comma.
        assertTrue(tools.GetMemoryInfo().matches("dalvikPrivateDirty=\\d+,dalvikSharedDirty=\\d+,dalvikPss=\\d+,"
                + "nativePrivateDirty=\\d+,nativeSharedDirty=\\d+,nativePss=\\d+,"
                + "otherPrivateDirty=\\d+,otherSharedDirty=\\d+,otherPss=\\d+"));
    }

    @Test
    public void audioReportsMutedAndUnmutedOnEachChange() throws Exception
    {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The volume is non-zero before Init so that the first report is unmuted.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ((AudioPlugin) AndroidPlugin.AudioPlugin).Init("1000");
        assertEquals("[sound;unmuted]", messages("AudioPluginManager").toString());

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // awaitMessages polls for up to five seconds instead of reading once, so a report that
        // arrives late is still caught.
        assertEquals("[sound;unmuted, sound;muted]", awaitMessages("AudioPluginManager", 2).toString());
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertEquals("[sound;unmuted, sound;muted, sound;unmuted]", awaitMessages("AudioPluginManager", 3).toString());
    }

    @Test
    public void webViewOpensFullScreenAndBackClosesIt()
    {
        WebViewPlugin webView = (WebViewPlugin) AndroidPlugin.WebViewPlugin;
        webView.Open("http://localhost/first");
        // Opening a second page must leave a single WebView in the window.
        webView.Open("http://localhost/second");
        messages("WebViewPluginManager");
        assertEquals(1, count(activity.getWindow().getDecorView(), WebView.class));

        // onKeyDown must consume the back key, send "close" and remove the WebView.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("[close]", messages("WebViewPluginManager").toString());
        assertEquals(0, count(activity.getWindow().getDecorView(), WebView.class));
    }

    /**
     * Counts the given view and all its descendants that are instances of type, recursing through
     * every ViewGroup.
     */
    private static int count(View view, Class<?> type)
    {
        int n = type.isInstance(view) ? 1 : 0;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                n += count(((ViewGroup) view).getChildAt(i), type);
        return n;
    }

    @Test
    public void adMobBannerSendsItsHeightOnceDrawn()
    {
        AdMobPlugin adMob = (AdMobPlugin) AndroidPlugin.AdMobPlugin;
        adMob.Init("ad-unit-1", "true");
        adMob.SetPosition("true", "center");
        adMob.SetVisible("true");
        float density = activity.getResources().getDisplayMetrics().density;
        // The banner reports its height in pixels for 50 dp, so at density 1.5 the message is
        // "height;75".
        assertEquals("[height;" + Math.round(50 * density) + "]", messages("AdMobPluginManager").toString());
        // Init's second argument "true" must give an ad request that lists the emulator as a test
        // device.
        assertTrue(AdView.calls.get(AdView.calls.size() - 1).startsWith("loadAd(ad-unit-1, AdRequest(testDevices=[TEST_EMULATOR"));
    }

    @Test
    public void adMobCallsFromUnitysThreadRightAfterDestroyAdDoNothing() throws Exception
    {
        final AdMobPlugin adMob = (AdMobPlugin) AndroidPlugin.AdMobPlugin;
        adMob.Init("ad-unit-1", "false");
        adMob.SetVisible("true");
        // This thread plays the part of Unity's thread; the calls made after DestroyAd must leave
        // no AdView once messages has run the main looper.
        Thread unity = new Thread(new Runnable() {
            public void run() {
                adMob.DestroyAd();
                adMob.SetVisible("false");
                adMob.SetPosition("true", "left");
            }
        });
        unity.start();
        unity.join();
        messages("AdMobPluginManager");
        assertEquals(0, count(activity.getWindow().getDecorView(), AdView.class));
    }

    @Test
    public void flurrySessionFollowsTheActivityAndEventsNeedASession()
    {
        FlurryPlugin flurry = (FlurryPlugin) AndroidPlugin.FlurryPlugin;
        FlurryAgent.calls.clear();
        // This event comes before any session starts, so it must not appear in the expected calls.
        flurry.logEvent("early", "");
        flurry.onStartSession("KEY");
        // Arguments are read as key,value pairs, and the trailing unpaired "dangling" is dropped
        // from the map.
        flurry.logEvent("level", "k1,v1,k2,v2,dangling");
        // Stopping ends the session, onPageView while stopped records nothing, and start opens a
        // new session with the same key.
        controller.pause().stop();
        flurry.onPageView();
        controller.start();
        assertEquals("[setUseHttps(true), onStartSession(KEY), logEvent(level, {k1=v1, k2=v2}, false), onEndSession(), "
                + "setUseHttps(true), onStartSession(KEY)]", FlurryAgent.calls.toString());
    }

    @Test
    public void hasOffersTracksOnlyAfterStartSession()
    {
        HasOffersPlugin hasOffers = (HasOffersPlugin) AndroidPlugin.HasOffersPlugin;
        MobileAppTracker.calls.clear();
        // TrackAction and EnableDebugMode made before StartSession must reach MobileAppTracker not
        // at all.
        hasOffers.TrackAction("early");
        hasOffers.EnableDebugMode();
        assertTrue(MobileAppTracker.calls.isEmpty());

        hasOffers.StartSession("adv-1", "key-1");
        hasOffers.TrackAction("purchase");
        // The tracker is built with the package name and advertiser id, then records the install
        // before the action.
        assertEquals("[MobileAppTracker(com.rennonex.sc14.gametwist, adv-1), trackInstall(adv-1), trackAction(purchase)]",
                MobileAppTracker.calls.toString());
    }
}
