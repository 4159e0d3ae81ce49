// Stand-in for the old Facebook Android SDK (com.facebook.android), a sign-in service that is not rebuilt here;
// not Facebook's code.
// Sign-in succeeds at once, with a new token, unless a test has set userCancelsNextSignIn. The graph is data: the JSON
// file that the system property facebook.graph names, with entries such as "me", "me/friends" and "friends.getAppUsers".
// Posts are kept in feeds.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Facebook
{
    public static final int FORCE_DIALOG_AUTH = -1;

    private static final long SESSION_MS = 60L * 24 * 3600 * 1000;

    // the posts made, by the feed they went to ("me/feed", "<id>/feed")
    public static final Map<String, List<Bundle>> feeds = Collections.synchronizedMap(new HashMap<String, List<Bundle>>());

    // set by a test: the user cancels the next sign-in dialog
    public static boolean userCancelsNextSignIn = false;

    private static int sLastId = 0;

    private final String mAppId;
    private String mAccessToken;
    private long mAccessExpires;

    public interface DialogListener
    {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public Facebook(String appId)
    {
        mAppId = appId;
    }

    /**
     * permissions and activityCode are ignored and no activity opens, unlike the SDK's sign-in.
     */
    public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener)
    {
        System.out.println("Facebook.authorize(" + mAppId + ", " + Arrays.toString(permissions) + ")");
        if (userCancelsNextSignIn) {
            userCancelsNextSignIn = false;
            answer(new Runnable() {
                public void run() {
                    listener.onCancel();
                }
            });
            return;
        }
        mAccessToken = mAppId + "|" + UUID.randomUUID();
        mAccessExpires = System.currentTimeMillis() + SESSION_MS;

        final Bundle values = new Bundle();
        values.putString("access_token", mAccessToken);
        values.putString("expires_in", String.valueOf(SESSION_MS / 1000));
        answer(new Runnable() {
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    // sign-in ends at once here, so there is no activity result to read
    public void authorizeCallback(int requestCode, int resultCode, Intent data)
    {
    }

    public boolean isSessionValid()
    {
        return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    public void setAccessToken(String token)
    {
        mAccessToken = token;
    }

    public String getAccessToken()
    {
        return mAccessToken;
    }

    public void setAccessExpires(long time)
    {
        mAccessExpires = time;
    }

    public long getAccessExpires()
    {
        return mAccessExpires;
    }

    public String logout(Context context)
    {
        System.out.println("Facebook.logout()");
        mAccessToken = null;
        mAccessExpires = 0;
        return "true";
    }

    public String request(String graphPath) throws JSONException, IOException
    {
        return request(graphPath, new Bundle(), "GET");
    }

    // the old REST API: the "method" parameter names the entry
    public String request(Bundle parameters) throws JSONException, IOException
    {
        // Without "method", this gives an error answer; the SDK throws IllegalArgumentException.
        return request(parameters.getString("method"), parameters, "GET");
    }

    public String request(String graphPath, Bundle parameters, String httpMethod) throws JSONException, IOException
    {
        System.out.println("Facebook.request(" + graphPath + ", " + httpMethod + ")");
        if (!isSessionValid())
            return error("OAuthException", "An active access token must be used");

        if ("POST".equals(httpMethod)) {
            List<Bundle> feed = feeds.get(graphPath);
            if (feed == null)
                feeds.put(graphPath, feed = new ArrayList<Bundle>());
            feed.add(parameters);
            return new JSONObject().put("id", graphPath.split("/")[0] + "_" + nextId()).toString();
        }

        Object entry = graph().opt(graphPath);
        return entry != null ? entry.toString() : error("GraphMethodException", "Unsupported get request: " + graphPath);
    }

    // the apprequests dialog: the request goes to all friends; with none, the answer is empty
    public void dialog(Context context, String action, Bundle parameters, final DialogListener listener)
    {
        System.out.println("Facebook.dialog(" + action + ", " + parameters.getString("message") + ")");
        final Bundle values = new Bundle();
        try {
            JSONObject friends = graph().optJSONObject("me/friends");
            JSONArray data = friends != null ? friends.getJSONArray("data") : new JSONArray();
            if (data.length() > 0)
                values.putString("request", String.valueOf(nextId()));
            for (int i = 0; i < data.length(); i++)
                values.putString("to[" + i + "]", data.getJSONObject(i).getString("id"));
        } catch (Exception e) {
            final DialogError error = new DialogError(e.toString());
            answer(new Runnable() {
                public void run() {
                    listener.onError(error);
                }
            });
            return;
        }
        answer(new Runnable() {
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    private static synchronized int nextId()
    {
        return ++sLastId;
    }

    // answers on the main thread, as the SDK's dialogs do
    private static void answer(Runnable answer)
    {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static String error(String type, String message) throws JSONException
    {
        return new JSONObject().put("error", new JSONObject().put("type", type).put("message", message)).toString();
    }

    private static JSONObject graph() throws JSONException, IOException
    {
        String path = System.getProperty("facebook.graph");
        if (path == null)
            return new JSONObject();
        return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }
}
