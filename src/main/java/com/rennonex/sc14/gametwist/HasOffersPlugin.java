/*
 * Wraps MobileAppTracker. StartSession builds a tracker for the current activity and records the
 * install; after that, TrackAction reports named actions and EnableDebugMode turns on debug output
 * and allows duplicates. Before StartSession, both of these only log an error. Calling
 * StartSession again replaces the tracker.
 */
package com.rennonex.sc14.gametwist;

import com.mobileapptracker.MobileAppTracker;

public class HasOffersPlugin extends Plugin
{
	private static final String TAG = "HasOffersPlugin";
	
	private MobileAppTracker mMobileAppTracker;
	
	
	@Override
	public String GetUnityObjectName() {
		return "HasOffersPluginManager";
	}


	public void EnableDebugMode() {
		if (mMobileAppTracker == null) {
			logError(TAG, "failed to enable debug mode, tracker not initialized");
		} else {
			mMobileAppTracker.setDebugMode(true);
			mMobileAppTracker.setAllowDuplicates(true);
		}
	}
	
	public void StartSession(String advertiserId, String key) {
    	mMobileAppTracker =  new MobileAppTracker(AndroidPlugin.CurrentActivity, advertiserId, key);
    	mMobileAppTracker.trackInstall();
    	logInfo(TAG, "initialized " + advertiserId);
	}
	
	
	public void TrackAction(String name) {
		if (mMobileAppTracker == null) {
			logError(TAG, "HasOffers: session not started");
			return;
		}
		
   		mMobileAppTracker.trackAction(name);
		logInfo(TAG, "action " + name);
	}
}
