// Stand-in for the old AdMob SDK (com.google.ads), an ad service that is not rebuilt here; not Google's code.
// The banner is an empty view as tall as its AdSize; loading answers the listener at once, with no ad server.
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdView extends RelativeLayout implements Ad
{
    // what the plug-ins asked, for tests and the example to read
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private final AdSize mAdSize;
    private final String mAdUnitId;
    private AdListener mAdListener;

    public AdView(Activity activity, AdSize adSize, String adUnitId)
    {
        super(activity);
        mAdSize = adSize;
        mAdUnitId = adUnitId;
    }

    private static void call(String call)
    {
        System.out.println("AdView." + call);
        calls.add(call);
    }

    public void setAdListener(AdListener adListener)
    {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest request)
    {
        call("loadAd(" + mAdUnitId + ", " + request + ")");
        if (mAdListener == null)
            return;
        if (mAdUnitId == null || mAdUnitId.isEmpty())
            mAdListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.INVALID_REQUEST);
        else
            mAdListener.onReceiveAd(this);
    }

    public void destroy()
    {
        call("destroy(" + mAdUnitId + ")");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        float density = getResources().getDisplayMetrics().density;
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(Math.round(mAdSize.getHeight() * density), MeasureSpec.EXACTLY));
    }
}
