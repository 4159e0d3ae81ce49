// Stand-in for Flurry's analytics SDK (com.flurry.android.FlurryAgent), an outside service; not Flurry's code.
// It prints each call and keeps it in calls, for tests and the example to read.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every method only records its call; unlike the real agent, nothing goes to Flurry's servers, no
 * session state is kept and the Context passed in is ignored.
 */
public class FlurryAgent
{
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private static void call(String call)
    {
        System.out.println("FlurryAgent." + call);
        calls.add(call);
    }

    public static void setUseHttps(boolean useHttps)
    {
        call("setUseHttps(" + useHttps + ")");
    }

    public static void onStartSession(Context context, String apiKey)
    {
        call("onStartSession(" + apiKey + ")");
    }

    public static void onEndSession(Context context)
    {
        call("onEndSession()");
    }

    public static void setUserId(String userId)
    {
        call("setUserId(" + userId + ")");
    }

    public static void setAge(int age)
    {
        call("setAge(" + age + ")");
    }

    public static void setGender(byte gender)
    {
        call("setGender(" + gender + ")");
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed)
    {
        call("logEvent(" + eventId + ", " + new TreeMap<String, String>(parameters) + ", " + timed + ")");
    }

    public static void endTimedEvent(String eventId)
    {
        call("endTimedEvent(" + eventId + ")");
    }

    public static void onPageView()
    {
        call("onPageView()");
    }

    public static void onError(String errorId, String message, String errorClass)
    {
        call("onError(" + errorId + ", " + message + ", " + errorClass + ")");
    }
}
