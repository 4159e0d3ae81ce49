package com.rennonex.sc14.gametwist;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges Unity calls to the Facebook SDK and reports every outcome back to the Unity object named
 * below. A success message carries the method name, and a failure is one of
 * "general;facebook-error", "general;error" or "general;cancel".
 */
public class FacebookPlugin extends Plugin
{
	private Facebook mFacebook;								// Facebook Android SDK

	private String mFollowUpMethod;							// Method to call when the currently ongoing authentication process succeeds.
	/**
	 * Arguments for mFollowUpMethod; "" for the methods that take none.
	 */
	private String mFollowUpArgs;
	
	
	@Override
	public String GetUnityObjectName() {
		return "FbPluginManager";
	}
	
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Forwards the login activity result so a running authorize() can finish; mFacebook is
		// null until init has run.
		if(mFacebook != null) mFacebook.authorizeCallback(requestCode, resultCode, data);
	}


	
	// initializes Facebook SDK using the Facebook App ID
	// retrieves access token from SharedPreferences if they have already been stored
	public void init(String appId) {
		logInfo("FacebookPlugin", "init: Facebook app id: " + appId);
		mFacebook = new Facebook(appId);
		
		// Same keys that AuthorizeListener.onComplete writes and logout removes.
		String accessToken = AndroidPlugin.Prefs.getString("access_token", null);
		if (accessToken != null) {
			logInfo("FacebookPlugin", "init: setting access token");
			mFacebook.setAccessToken(accessToken);
		}
		// 0 means nothing was stored, so the SDK default is kept.
		long accessExpires = AndroidPlugin.Prefs.getLong("access_expires", 0);
		if (accessExpires != 0) {
			logInfo("FacebookPlugin", "init: setting access expires");
			mFacebook.setAccessExpires(accessExpires);
		}
	}
	
	// posts a status message to Facebook
	// The <paramS> string needs to look like this (important: names are CASE SENSITIVE!):
	// { "name": "...", "caption": "...", "description": "...", "link": "...", "picture": "...", "message": "..."}
	// The JSON Object is parsed and then added to a Bundle that is used by the Facebook SDK
	public void post (String paramS) {
		// Null or empty input returns without sending anything to Unity.
		if (null == paramS || paramS.length() <= 0) {
			logInfo("FacebookPlugin", "post: empty message");
			return;
		}

		// Without a valid session this starts login, remembers "post" and paramS, and returns
		// false; post runs again after login succeeds.
		if (CheckAuthorization("post", paramS)) {
			try {
				// parse string
				JSONObject params = Util.parseJson(paramS);
				
				// fill bundle
				Bundle b = new Bundle();
				// getString throws if any of the six keys is missing; that lands in the Exception
				// catch and is reported as "general;error".
				b.putString("message", params.getString("message"));
				b.putString("name", params.getString("name"));
				b.putString("link", params.getString("link"));
				b.putString("caption", params.getString("caption"));
				b.putString("description", params.getString("description"));
				b.putString("picture", params.getString("picture"));
				
				// do request
				String response = mFacebook.request("me/feed", b, "POST");
				// A null, empty or "false" response counts as failure even though no exception was
				// thrown.
				if (response == null || response.equals("") || response.equals("false")) {
					logError("FacebookPlugin", "post: error - blank response");
					UnitySendMessage("general;facebook-error");
				} else {
					UnitySendMessage("post");
				}
			} catch (FacebookError e) {
				logError("FacebookPlugin", "post: " + e.toString());
				UnitySendMessage("general;facebook-error");
			} catch (Exception e) {
				logError("FacebookPlugin", "post: " + e.toString());
				UnitySendMessage("general;error");
			}
		}
	}

	// recommend App to single facebook user
	// The <paramS> string needs to look like this (important: names are CASE SENSITIVE!):
	// { "name": "...", "caption": "...", "description": "...", "link": "...", "picture": "...", "message": "...", "fbid": "..."}
	// The JSON Object is parsed and then added to a Bundle that is used by the Facebook SDK
	public void recommendApp (String paramS) {
		if (null == paramS || paramS.length() <= 0) {
			logInfo("FacebookPlugin", "recommendApp: empty message");
			return;
		}

		if (CheckAuthorization("recommendApp", paramS)) {
			try {
				// parse string
				JSONObject params = Util.parseJson(paramS);
				
				// fill bundle
				Bundle b = new Bundle();
				b.putString("message", params.getString("message"));
				b.putString("name", params.getString("name"));
				b.putString("link", params.getString("link"));
				b.putString("caption", params.getString("caption"));
				b.putString("description", params.getString("description"));
				b.putString("picture", params.getString("picture"));
				
				// do request
				String response = mFacebook.request(params.getString("fbid")+"/feed", b, "POST");
				if (response == null || response.equals("") || response.equals("false")) {
					logError("FacebookPlugin", "recommendApp: error - blank response");
					UnitySendMessage("general;facebook-error");
				} else {
					UnitySendMessage("recommendApp");
				}
			} catch (FacebookError e) {
				logError("FacebookPlugin","recommendApp: " + e.toString());
				UnitySendMessage("general;facebook-error");
			} catch (Exception e) {
				logError("FacebookPlugin","recommendApp: " + e.toString());
				UnitySendMessage("general;error");
			}
		}
	}

	
	// class that handles the result of the facebook apprequests dialog
	public class AppRequestsListener implements Facebook.DialogListener
	{
		@Override
		public void onComplete(Bundle values) {
			// Counts as success only when the dialog returned a "request" entry; any other result
			// is reported as a cancel.
			final Set<String> keys = values.keySet();
			//check if any contact received
			if (keys.size() > 0 && values.get("request") != null) {
				logInfo("FacebookPlugin", "inviteFriends complete");  
				UnitySendMessage("inviteFriends");
			} else {
				logInfo("FacebookPlugin", "inviteFriends canceled");
				UnitySendMessage("general;cancel");
			}
		}
		
		@Override
		public void onFacebookError(FacebookError e) {
			logInfo("FacebookPlugin", "apprequest facebook error: " + e);
			UnitySendMessage("general;facebook-error");
		}
		
		@Override
		public void onCancel() {
			logInfo("FacebookPlugin", "apprequest cancel");
			UnitySendMessage("general;cancel");
		}
		
		@Override
		public void onError(DialogError e) {
			logInfo("FacebookPlugin", "apprequest error: " + e);
			UnitySendMessage("general;error");
		}
	};
	
	// starts the selection dialog where the user can select friends to be invited.
	// the <paramS> string needs to look like this:
	// { "message": "<defaultmessage>", "title": "<dialogtitle>" }
	public void inviteFriends(final String paramS) {
		if (null == paramS || paramS.length() <= 0) {
			logInfo("FacebookPlugin", "inviteFriends: empty message");
			return;
		}

		if (CheckAuthorization("inviteFriends", paramS)) {
			// The dialog has to be shown on the UI thread, so parse errors are also reported from
			// there.
			AndroidPlugin.CurrentActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						// parse string
						JSONObject params = Util.parseJson(paramS);
						
						// fill bundle
						Bundle b = new Bundle();
						b.putString("message", params.getString("message"));
						b.putString("title", params.getString("title"));
						
						// start dialog
						mFacebook.dialog(AndroidPlugin.CurrentActivity, "apprequests", b, new AppRequestsListener());
					} catch (FacebookError e) {
						logError("FacebookPlugin", "inviteFriends: " + e.toString());
						UnitySendMessage("general;facebook-error");
					} catch (Exception ex) {
						logError("FacebookPlugin","inviteFriends: " + ex.toString());
						UnitySendMessage("general;error");
					}
				}
			});
		}
	}
	
	
	// retrieve the friends facebook ids and names by querying the GraphPath "me/friends"
	public void getFriends() {
		if (CheckAuthorization("getFriends")) {
			try {
				// do request
				JSONObject response = Util.parseJson(mFacebook.request("me/friends"));
				
				// fill id,name variable groups, separated by ';'
				String list = "";
				JSONArray data = response.getJSONArray("data");
				for (int i = 0; i < data.length(); ++i) {
					// Entries are flattened without a trailing separator, e.g.
					// [{1,"Ann"},{2,"Bob"}] gives "1;Ann;2;Bob". An empty list sends
					// "getFriends;".
					list += data.getJSONObject(i).getString("id") + ";" + data.getJSONObject(i).getString("name") + ((i < data.length()-1 ) ? (";") : (""));
				}
				UnitySendMessage("getFriends;" + list);
			} catch (FacebookError e) {
				logError("FacebookPlugin", "getFriends: " + e.toString());
				UnitySendMessage("general;facebook-error");
			} catch (Exception ex) {
				logError("FacebookPlugin", "getFriends: " + ex.toString());
				UnitySendMessage("general;error");
			}
		}
	}
	
	// retrieve the friends facebook ids using the FQL method "friends.getAppUsers" which only returns app friends.
	public void getAppFriends() {
		if (CheckAuthorization("getAppFriends")) {
			try {
				// do query
				Bundle b = new Bundle();
				b.putString("method", "friends.getAppUsers");
				String friendsString = mFacebook.request(b);
				
				// remove the '[' ']' at the beginning and end of the array string and replace ',' by ';'
				friendsString = friendsString.replaceAll(",", ";");
				friendsString = friendsString.substring(1, friendsString.length() -1);
				UnitySendMessage("getAppFriends;" + friendsString); 	
			} catch (Exception ex) {
				logError("FacebookPlugin", "getAppFriends: " + ex.toString());
				UnitySendMessage("general;error");
			} 
		}
	}
	
	// retrieves the user profile by querying the GraphPath "me"
	public void getUserInfo() {
		if (CheckAuthorization("getUserInfo")) {
			try {
				// do request
				JSONObject response = Util.parseJson(mFacebook.request("me"));
				// getString("email") throws if the profile has no email, and that is reported as
				// "general;error".
				UnitySendMessage("getUserInfo;" + response.getString("id") + ";" + response.getString("name") + ";" + response.getString("email"));
			} catch (FacebookError e) {
				logError("FacebookPlugin", "getUserInfo: " + e.toString());
				UnitySendMessage("general;facebook-error");
			} catch (Exception ex) {
				logError("FacebookPlugin", "getUserInfo: " + ex.toString());
				UnitySendMessage("general;error");
			}
		}
	}
	
	// logout from facebook session
	public void logout() {
		// Unity gets "logout" even when there was no session, so it can treat both paths the same.
		if (null == mFacebook || !mFacebook.isSessionValid()) {
			UnitySendMessage("logout");
			return;
		}
	
		try {				
			mFacebook.logout(AndroidPlugin.CurrentActivity);
			// Removes the stored token so the next init does not restore the old session.
			AndroidPlugin.Prefs.edit().remove("access_token").remove("access_expires").commit();
			logInfo("FacebookPlugin", "logout");
			UnitySendMessage("logout");
		} catch (Exception e) {
			logError("FacebookPlugin", "logout-error: " + e.toString());
			UnitySendMessage("general;error");
		}
	}
	
	// login to facebook
	public void login() {
		if (null == mFacebook) {
			return;
		}

		// login toggles: with a valid session it logs out instead of logging in again.
		if (mFacebook.isSessionValid()) {
			logout();
		} else {
			AndroidPlugin.CurrentActivity.runOnUiThread(new Runnable() {
		        public void run() {
					try {
						mFacebook.authorize(AndroidPlugin.CurrentActivity, Permissions, Facebook.FORCE_DIALOG_AUTH, new AuthorizeListener("login"));
					} catch (Exception e) {
						logError("FacebookPlugin", "login error: " + e.toString());
						UnitySendMessage("general;error");
					}
				}
			});
		}
	}
	
	// The login screen requests these permissions while logging in: 
	private static final String[] Permissions = {"email", "publish_stream"};
	
	
	private boolean CheckAuthorization(String funcName) {
		return CheckAuthorization(funcName, "");
	}
	
	/**
	 * Returns true only with a valid session. Otherwise it starts authorization (if mFacebook
	 * exists) and returns false, so the caller does nothing now.
	 */
	private boolean CheckAuthorization(String funcName, String paramS) {
	    if (mFacebook == null) {
	    	logError("FacebookPlugin", funcName + ": fb-object is null");
	    	UnitySendMessage("general;error");
	    	return false;
	    }
	    
	    if(mFacebook.isSessionValid()) {
	    	logInfo("FacebookPlugin", funcName + ": session is valid");
	    	return true;
	    }
	    
		logInfo("FacebookPlugin", funcName + ": session is not valid");
		startAuthorize(funcName, paramS);
		return false;
	}


	
	// this function starts the authorization process in order to receive an access token.
	// This is needed to do queries on the facebook servers.
	// Additionally a test whether the authorization was already granted is included (for example might have been granted at startUp)
	private void startAuthorize(String followUpMethod, String followUpArgs) {
		// store details about the follow-up method
		mFollowUpMethod = followUpMethod;
		// Only one follow-up is kept; a second unauthorized call before login completes replaces
		// the first.
		mFollowUpArgs = followUpArgs;
		
		// start authorization process
		if (!mFacebook.isSessionValid()) {
			logInfo("FacebookPlugin", "startAuthorize");
	        AndroidPlugin.CurrentActivity.runOnUiThread(new Runnable() {
				public void run() {
					// "general;authorizeComplete" is sent only when no follow-up is pending.
					mFacebook.authorize(AndroidPlugin.CurrentActivity, Permissions, Facebook.FORCE_DIALOG_AUTH, new AuthorizeListener("general;authorizeComplete"));
				} 
			});

		} else {
			logInfo("FacebookPlugin", "startAuthorize: session is valid");
			// in case the access token was already retrieved and we just want to re-trigger an already send out query.
			if(null == mFollowUpMethod) {
				UnitySendMessage("general;authorizeComplete");
			} else {
				executeFollowUpMethod(mFollowUpMethod, mFollowUpArgs);
				// Cleared after running so a later login does not repeat it.
				mFollowUpMethod = mFollowUpArgs = null;
			}
		}
	}

	// Executes an initially called method after the authorization process has succeeded.
	private class ExecuteFollowUpMethodTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			// execute() in AuthorizeListener always passes exactly method and args.
			if (params.length == 2) {
				// Runs on a background thread, so the network requests in post and the get methods
				// do not block the UI thread; inviteFriends moves itself back to the UI thread.
				executeFollowUpMethod(params[0], params[1]);
			} else {
				FacebookPlugin.logInfo("FacebookPlugin", "invalid count of params passed to ExecuteFollowUpMethodTask");
				UnitySendMessage("general;error");
			}
			return null;
		}
	}
	
	// called by ExecuteFollowUpMethodTask
	private void executeFollowUpMethod (String followUpMethod, String followUpArgs) {
		// The method names are always passed in as string literals, which are interned,
		// so they can be compared by reference with the operators ==, !=
		if(followUpMethod == "post") {
			post(followUpArgs);
		} else if(followUpMethod == "recommendApp") {
			recommendApp(followUpArgs);
		} else if(followUpMethod == "inviteFriends") {
			inviteFriends(followUpArgs);
		} else if(followUpMethod == "getFriends") {
			getFriends();
		} else if(followUpMethod == "getAppFriends") {
			getAppFriends();
		} else if(followUpMethod == "getUserInfo") {
			// Unknown names do nothing and send no message.
			getUserInfo();
		}
	}

	// Handles the result of the authorization process.
	private class AuthorizeListener implements Facebook.DialogListener
	{
		private String mUnityAuthSuccessMessage;
		
		public AuthorizeListener(String unitySuccessMessage) {
			mUnityAuthSuccessMessage = unitySuccessMessage;
		}
		
		@Override
		public void onComplete (Bundle values) {
	    	// save access token so we don't need to request it every time
	    	SharedPreferences.Editor editor = AndroidPlugin.Prefs.edit();
	    	// Saves the token the SDK now holds after a successful authorize.
	    	editor.putString("access_token", mFacebook.getAccessToken());
	    	editor.putLong("access_expires", mFacebook.getAccessExpires());
	    	editor.commit();
	    	
    		logInfo("FacebookPlugin", "facebook.authorize.onComplete");
			if(null == mFollowUpMethod) {
				UnitySendMessage(mUnityAuthSuccessMessage);
			} else {
				// execute() reads both fields before they are cleared on the next line.
				new ExecuteFollowUpMethodTask().execute(mFollowUpMethod, mFollowUpArgs);
				mFollowUpMethod = mFollowUpArgs = null;
			} 
		}
		
		@Override
		public void onFacebookError (FacebookError e) {
			logInfo("FacebookPlugin", "facebook.authorize.onFacebookError: " + e);
			// Any failure drops the pending follow-up, so it never runs.
			mFollowUpMethod = mFollowUpArgs = null;
			UnitySendMessage("general;facebook-error");
		}
		
		@Override
		public void onError (DialogError e) {
			logInfo("FacebookPlugin", "facebook.authorize.onError: " + e);
			mFollowUpMethod = mFollowUpArgs = null;
			UnitySendMessage("general;error");
		}
		
		@Override
		public void onCancel () {
			logInfo("FacebookPlugin", "facebook.authorize.onCancel");
			mFollowUpMethod = mFollowUpArgs = null;
			UnitySendMessage("general;cancel");
		}
	}
}
