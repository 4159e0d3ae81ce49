/*
 * Parses a purchase JSON string into its fields while keeping the untouched string and its
 * signature, which IabHelper's verify reads directly through the package-private fields. Missing
 * keys read as empty strings or zero, and text that isn't JSON makes the constructor throw
 * JSONException.
 */
package com.rennonex.sc14.gametwist.iab;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A purchase, read from the purchase JSON that Google Play returns, with its signature.
 */
public class Purchase
{
    private final String mOrderId;
    private final String mSku;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private final String mDeveloperPayload;
    private final String mToken;
    final String mOriginalJson;
    final String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
    {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        // Prefers "token" and falls back to "purchaseToken", so {"purchaseToken":"t"} gives "t";
        // when neither key is present the token is an empty string.
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getSku()
    {
        return mSku;
    }

    public String getOrderId()
    {
        return mOrderId;
    }

    public long getPurchaseTime()
    {
        return mPurchaseTime;
    }

    public int getPurchaseState()
    {
        return mPurchaseState;
    }

    public String getDeveloperPayload()
    {
        return mDeveloperPayload;
    }

    // the token that consumes the purchase
    public String getToken()
    {
        return mToken;
    }

    // the original purchase JSON in base64, with no line breaks, as Unity receives it
    public String base64()
    {
        // NO_WRAP keeps the base64 text on a single line with no breaks.
        return Base64.encodeToString(mOriginalJson.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Override
    public String toString()
    {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
