/*
 * Forwards analytics calls to FlurryAgent and keeps two flags that decide when a session may run.
 * A session starts only once an app key has been stored by onStartSession and onStart has marked
 * the activity visible, in either order, because both paths go through startSession. onStop ends a
 * running session, and the next onStart restarts it with the stored key. Events, timed events and
 * page views are logged only while a session is running; user id, age, gender and errors are
 * forwarded at any time.
 */
package com.rennonex.sc14.gametwist;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryPlugin extends Plugin
{
	private static final String TAG = "FlurryPlugin";
	
	private String mAppKey;
	private boolean mIsVisible;
	private boolean mIsSessionStarted;
	
	
	@Override
	public String GetUnityObjectName() {
		return "FlurryPluginManager";
	}
	
	
	public void onStartSession(String appKey) {
		mAppKey = appKey;
		startSession();
	}
	
	public void setUserId(String userId) {
		logInfo(TAG, "setUserId("+userId+")");
		FlurryAgent.setUserId(userId);
	}
	
	public void setAge(String age) {
		logInfo(TAG, "setAge("+age+")");
		// Integer.parseInt throws NumberFormatException for non-numeric text such as "", and
		// nothing here catches it.
		FlurryAgent.setAge(Integer.parseInt(age));
	}
	
	// gender should be "male" or "female" - otherwise this will be ignored
	public void setGender(String gender) {
		logInfo(TAG, "setGender("+gender+")");
		// equalsIgnoreCase accepts "Male" or "FEMALE"; any other value leaves the gender
		// unchanged.
		if (gender.equalsIgnoreCase("male"))
			FlurryAgent.setGender((byte) 1); // male
		else if (gender.equalsIgnoreCase("female"))
			FlurryAgent.setGender((byte) 0); // female
	}
	
	public void logEvent(String eventId, String eventArgs) {
		if (!mIsSessionStarted)
			logInfo(TAG, "session not active!");
		else {
			logInfo(TAG, "logEvent("+eventId+","+eventArgs+")");
			// The final false logs a plain event; logTimedEvent passes true, and that event stays
			// open until endTimedEvent is called with the same id.
			FlurryAgent.logEvent(eventId, eventArgsToMap(eventArgs), false);
		}
	}
	
	public void logTimedEvent(String eventId, String eventArgs) {
		if (!mIsSessionStarted)
			logInfo(TAG, "session not active!");
		else {
			logInfo(TAG, "logTimedEvent("+eventId+","+eventArgs+")");
			FlurryAgent.logEvent(eventId, eventArgsToMap(eventArgs), true);
		}
	}
	
	public void endTimedEvent(String eventId) {
		if (!mIsSessionStarted)
			logInfo(TAG, "session not active!");
		else {
			logInfo(TAG, "endTimedEvent("+eventId+")");
			FlurryAgent.endTimedEvent(eventId);
		}
	}
	
	public void onPageView() {
		if (!mIsSessionStarted)
			logInfo(TAG, "session not active!");
		else {
			logInfo(TAG, "onPageView()");
			FlurryAgent.onPageView();
		}
	}
	
	public void onError(String errorId, String message, String errorClass) {
		logInfo(TAG, "onError("+errorId+", "+message+", "+errorClass+")");
		FlurryAgent.onError(errorId, message, errorClass);
	}
	
	
	/* (non-Javadoc)
	 * @see com.rennonex.sc14.gametwist.Plugin#onStart()
	 */
	@Override
	public void onStart() {
		mIsVisible = true;
		startSession();
	}

	/* (non-Javadoc)
	 * @see com.rennonex.sc14.gametwist.Plugin#onStop()
	 */
	@Override
	public void onStop() {
		mIsVisible = false;
		if (mIsSessionStarted) {
			logInfo(TAG, "onEndSession()");
			// A session is ended with the same current activity that startSession passed when it
			// began.
			FlurryAgent.onEndSession(AndroidPlugin.CurrentActivity);
			mIsSessionStarted = false;
		}
	}
	
	
	private void startSession() {
		// All three conditions must hold, so calling this again while a session runs does nothing,
		// and onStart before any app key has been given starts nothing.
		if (mIsVisible && !mIsSessionStarted && mAppKey != null) {
			logInfo(TAG, "onStartSession("+mAppKey+")");
			FlurryAgent.setUseHttps(true);
			FlurryAgent.onStartSession(AndroidPlugin.CurrentActivity, mAppKey);
			mIsSessionStarted = true;
		}
	}
	
	private Map<String, String> eventArgsToMap(String eventArgs) {
		Map<String, String> eventMap = new HashMap<String, String>();
							
		if (eventArgs != null && !eventArgs.isEmpty()) {
			String[] keyvalue = eventArgs.split(",");
			// Arguments are read as alternating key,value pairs, so "level,3,mode,hard,x" gives
			// {level=3, mode=hard}; the unpaired "x" fails i+1 < length and is dropped, and a
			// repeated key keeps its last value.
			for (int i=0; i+1 < keyvalue.length; i += 2)
				eventMap.put(keyvalue[i], keyvalue[i+1]);
		}
		return eventMap;
	}
}
