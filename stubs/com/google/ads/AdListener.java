// Stand-in for the old AdMob SDK (com.google.ads), an ad service that is not rebuilt here; not Google's code.
package com.google.ads;

public interface AdListener
{
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode);

    void onPresentScreen(Ad ad);

    void onDismissScreen(Ad ad);

    void onLeaveApplication(Ad ad);
}
