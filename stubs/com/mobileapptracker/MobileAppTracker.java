// Stand-in for HasOffers' tracking SDK (com.mobileapptracker.MobileAppTracker), an outside service; not its maker's code.
// It prints each call and keeps it in calls, for tests and the example to read.
package com.mobileapptracker;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobileAppTracker
{
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private final String mAdvertiserId;

    public MobileAppTracker(Context context, String advertiserId, String key)
    {
        // The key is ignored here, while the real tracker needs it.
        mAdvertiserId = advertiserId;
        call("MobileAppTracker(" + context.getPackageName() + ", " + advertiserId + ")");
    }

    private void call(String call)
    {
        System.out.println("MobileAppTracker." + call);
        calls.add(call);
    }

    public void setDebugMode(boolean debug)
    {
        call("setDebugMode(" + debug + ")");
    }

    public void setAllowDuplicates(boolean allow)
    {
        call("setAllowDuplicates(" + allow + ")");
    }

    public void trackInstall()
    {
        call("trackInstall(" + mAdvertiserId + ")");
    }

    public void trackAction(String eventName)
    {
        call("trackAction(" + eventName + ")");
    }
}
