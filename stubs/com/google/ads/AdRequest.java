// Stand-in for the old AdMob SDK (com.google.ads), an ad service that is not rebuilt here; not Google's code.
package com.google.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest
{
    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    public enum ErrorCode
    {
        INVALID_REQUEST
    }

    private final Set<String> mTestDevices = new LinkedHashSet<String>();

    public AdRequest addTestDevice(String testDevice)
    {
        mTestDevices.add(testDevice);
        return this;
    }

    @Override
    public String toString()
    {
        return "AdRequest(testDevices=" + mTestDevices + ")";
    }
}
