/*
 * Shows a banner ad in a full-screen layout laid over the Unity activity, driven by
 * string-argument calls from Unity. Init stores the ad unit id and, on the UI thread, builds the
 * overlay layout and the shared ad request. RequestNewAd then creates the banner there on first
 * use and loads an ad, while SetVisible, SetPosition and DestroyAd change or remove it later.
 * Fields are written on the calling thread and read by the posted runnables. Init must be called
 * before any request, because creating the banner uses mLayout and mRequest without null checks,
 * and banner height changes are sent back to Unity.
 */
package com.rennonex.sc14.gametwist;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.unity3d.player.UnityPlayer;

public class AdMobPlugin extends Plugin implements AdListener {

    // Layout to hold the ad view
    LinearLayout mLayout;
    // An ad
    AdView mAdView;

    AdRequest mRequest;
    String mAdId;
    boolean mTesting;

    /**
     * Visibility given to the banner when it is created or toggled; it starts hidden, so an ad
     * requested before SetVisible("true") stays out of sight.
     */
    int mVisible = View.GONE;


    /**
     * Chosen by SetPosition: the vertical value goes to the layout and the horizontal one to the
     * banner. Both stay 0 until SetPosition runs, even though Init sets the layout to bottom.
     */
    int mVerticalGravity;
    int mHorizontalGravity;

    /**
     * Last height sent to Unity; starting at 0 means the first nonzero measured height is always
     * reported.
     */
    int mHeight = 0;
    
    
    /**
     * Set by Init so the UI-thread runnable can register this object as the ad listener.
     */
    AdMobPlugin mAdMobPlugin;
    @Override
    public String GetUnityObjectName() {
        return "AdMobPluginManager";
    }
    
    public void SetVisible(String boolOn) {
        // Matching is a case-sensitive substring test, so "true" turns the ad on but "True" turns
        // it off.
        boolean visible = boolOn.contains("true");

        // wenn der ad gerade sichtbar gestellt wird, so muss in jedem fall ein request rausgehen
        if (visible == true && mAdView == null) {
            // The first show both builds and loads an ad; later shows reuse the existing banner
            // without a new request.
            RequestNewAd();
        }

        if (visible == true) {
            mVisible = View.VISIBLE;
        } else {
            mVisible = View.GONE;
        }
        // With no banner yet the value is only stored, and RequestNewAd applies it when it creates
        // one.
        if (mAdView != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

                public void run() {
                    // Checked again because DestroyAd may have cleared the field on the UI thread
                    // in between.
                    if (mAdView != null) {
                        mAdView.setVisibility(mVisible);
                    }
                }
            });
        }
    }

    public void SetPosition(String boolTop, String horizontalGravity) {
        // Input that is not recognised is logged and keeps the previous gravity. The checks run in
        // order, so "leftcenter" selects left.
        if (boolTop.contains("true")) {
            mVerticalGravity = Gravity.TOP;
        } else if (boolTop.contains("false")) {
            mVerticalGravity = Gravity.BOTTOM;

        } else {
            logInfo("AdMobPlugin", "SetPosition: Error: boolTop is not correct: " + boolTop);
        }

        if (horizontalGravity.contains("left")) {
            mHorizontalGravity = Gravity.LEFT;
        } else if (horizontalGravity.contains("right")) {
            mHorizontalGravity = Gravity.RIGHT;
        } else if (horizontalGravity.contains("center")) {
            mHorizontalGravity = Gravity.CENTER;
        } else {
            logInfo("AdMobPlugin", "SetPosition: Error: horizontalGravity is not correct: " + horizontalGravity);
        }

        // Without a banner the gravities are only stored; RequestNewAd applies them when building
        // it.
        if (mLayout != null && mAdView != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                
                public void run() {
                    mLayout.setGravity(mVerticalGravity);
                    if (mAdView != null) {
                        mAdView.setGravity(mHorizontalGravity);
                    }
                }
            });
        }
    }

    public void RequestNewAd() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            
            public void run() {

                // The banner is built once and reused until DestroyAd clears it.
                if (mAdView == null) {
                    // Create an ad.
                    mAdView = new AdView(UnityPlayer.currentActivity, AdSize.BANNER, mAdId);
                    
                    // Hooks height reporting into the banner's draw cycle.
                    runJustBeforeBeingDrawn(mAdView);
                    
                    // Add the ad to the view.
                    mAdView.setAdListener(mAdMobPlugin);
                    mAdView.setVisibility(mVisible);
                    // Full width with wrap-content height, so the reported height is the banner's
                    // own. The layout's gravity pins it to the top or bottom edge.
                    mLayout.addView(mAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    mLayout.setGravity(mVerticalGravity);
                    mAdView.setGravity(mHorizontalGravity);
                }
                
                // Initiate a generic request to load it with an ad.
                mAdView.loadAd(mRequest);
            }
        });
    }

    public void DestroyAd() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            
            public void run() {
                if (mAdView != null && mLayout != null) {
                    // Removing the banner from the layout and nulling the field lets the next
                    // RequestNewAd or SetVisible("true") build a new one.
                    mLayout.removeAllViews();
                    mAdView.destroy();
                    mAdView = null;
                }
            }
        });
    }

    public void Init(String AdId, String boolTesting) {
        mAdMobPlugin = this;
        mAdId = AdId;
        mTesting = boolTesting.contains("true");

        // Create the layout that holds the ad view.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            
            public void run() {
                logInfo("AdMobPlugin", "init");

                // Vertical layout covering the screen and added on top of the Unity content; its
                // gravity decides whether the banner sits at the top or the bottom, with bottom as
                // the default.
                mLayout = new LinearLayout(UnityPlayer.currentActivity.getApplicationContext());
                mLayout.setOrientation(LinearLayout.VERTICAL);
                mLayout.setGravity(Gravity.BOTTOM);

                UnityPlayer.currentActivity.addContentView(mLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

                // One request is built here and reused for every load; in testing mode the
                // emulator and a fixed set of device ids are registered as test devices.
                mRequest = new AdRequest();
                if (mTesting) {
                    mRequest.addTestDevice(AdRequest.TEST_EMULATOR); // Emulator
                    mRequest.addTestDevice("D9F9313A1A9D0140ECC3601F1266C2A3");
                    mRequest.addTestDevice("15ED1F419221C69670EDDBE84D39AAD7");
                    mRequest.addTestDevice("580632B90BB335B22BE77D30D111809D");
                    mRequest.addTestDevice("C556092B649F6789FB3CA339917E0538");
                }
            }
        });
    }

    public void onReceiveAd(Ad ad) {
    }

    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
        // A failure is only logged, and nothing retries the request.
        logInfo("AdMobPlugin", "onFailedToReceiveAd:" + errorCode);
    }

    public void onPresentScreen(Ad ad) {
        logInfo("AdMobPlugin", "onPresentScreen:" + ad.toString());
    }

    public void onDismissScreen(Ad ad) {
        logInfo("AdMobPlugin", "onDismissScreen:" + ad);
    }

    public void onLeaveApplication(Ad ad) {
    }
    

    
    /**
     * Before each frame the listener compares the view's height with mHeight and sends "height;N"
     * only when it has changed. For example, heights 0 then 50 send "height;50" once. Returning
     * true lets every draw go ahead.
     */
    private void runJustBeforeBeingDrawn(final View view) {
        final ViewTreeObserver vto = view.getViewTreeObserver();
        ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                final int height = view.getHeight();
                if (height != mHeight) {
                    mHeight = height;
                    UnitySendMessage("height;" + mHeight);
                }
                return true;
            }
        };
        vto.addOnPreDrawListener(preDrawListener);
    }
    
}
