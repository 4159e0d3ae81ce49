// Stand-in for the old AdMob SDK (com.google.ads), an ad service that is not rebuilt here; not Google's code.
package com.google.ads;

public class AdSize
{
    // the standard banner, 320x50 dp
    public static final AdSize BANNER = new AdSize(50);

    private final int mHeight;

    private AdSize(int height)
    {
        mHeight = height;
    }

    // in dp
    public int getHeight()
    {
        return mHeight;
    }
}
