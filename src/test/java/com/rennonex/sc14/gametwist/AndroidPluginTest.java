package com.rennonex.sc14.gametwist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class AndroidPluginTest extends AndroidPluginTestCase
{
    @Test
    public void startCreatesThePluginsAndTracksTheState()
    {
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

        tools.EnableLog("1");
        hasOffers.TrackAction("level");
        assertEquals(1, ShadowLog.getLogsForTag("HasOffersPlugin").size());

        tools.EnableLog("0");
        hasOffers.TrackAction("level");
        assertEquals(1, ShadowLog.getLogsForTag("HasOffersPlugin").size());
    }

    @Test
    public void memoryFiguresAreReportedAsText()
    {
        NativeToolsPlugin tools = (NativeToolsPlugin) AndroidPlugin.NativeToolsPlugin;
        assertTrue(tools.GetTotalMemoryConsumption().matches("\\d+"));
        assertTrue(tools.GetMemoryInfo().matches("dalvikPrivateDirty=\\d+,dalvikSharedDirty=\\d+,dalvikPss=\\d+,"
                + "nativePrivateDirty=\\d+,nativeSharedDirty=\\d+,nativePss=\\d+,"
                + "otherPrivateDirty=\\d+,otherSharedDirty=\\d+,otherPss=\\d+"));
    }
}
