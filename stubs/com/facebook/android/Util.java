// Stand-in for the old Facebook Android SDK (com.facebook.android), a sign-in service that is not rebuilt here;
// not Facebook's code.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util
{
    // JSON text to an object; an answer that holds a graph error, or "false", throws FacebookError
    public static JSONObject parseJson(String response) throws JSONException
    {
        if (response.equals("false"))
            throw new FacebookError("request failed");

        JSONObject json = new JSONObject(response);
        if (json.has("error"))
            throw new FacebookError(json.getJSONObject("error").optString("message"));
        return json;
    }
}
