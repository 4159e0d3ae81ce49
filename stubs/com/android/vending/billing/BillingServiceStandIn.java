// Stand-in for Google Play's billing service (in-app billing version 3), which is not rebuilt here; not Google's code.
// It answers unpaid: billing is supported, product details come from a catalogue (the JSON array of products that the
// system property iab.catalogue names), it holds no purchases, and every purchase request answers "user cancelled".
// Only a test's own call to sellSignedWith(key) makes it sell: each purchase is then signed with that key (SHA1withRSA),
// a second purchase of a product not yet consumed answers "already owned", and consuming takes a purchase away.
// Register it as Google Play would (the example and the tests do).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingServiceStandIn extends IInAppBillingService.Stub
{
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private PrivateKey mSigningKey;
    private int mLastOrder = 0;
    // purchases not yet consumed, by sku: { purchase JSON, signature, token }
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

    public BillingServiceStandIn(Context context)
    {
        mContext = context;
    }

    // for tests only: the store sells, and signs each purchase with this key
    public synchronized void sellSignedWith(PrivateKey signingKey)
    {
        mSigningKey = signingKey;
    }

    private static Bundle response(int code)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static JSONArray catalogue() throws Exception
    {
        String path = System.getProperty("iab.catalogue");
        return path == null ? new JSONArray()
                : new JSONArray(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    private static JSONObject product(String sku) throws Exception
    {
        JSONArray catalogue = catalogue();
        for (int i = 0; i < catalogue.length(); i++)
            if (catalogue.getJSONObject(i).getString("productId").equals(sku))
                return catalogue.getJSONObject(i);
        return null;
    }

    /**
     * Answers OK for every version and type; Google Play answers billing unavailable (3) for a
     * version or type it does not support.
     */
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return RESULT_OK;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<String>();
        try {
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            JSONArray catalogue = catalogue();
            for (int i = 0; i < catalogue.length(); i++)
                if (skus.contains(catalogue.getJSONObject(i).getString("productId")))
                    details.add(catalogue.getJSONObject(i).toString());
        } catch (Exception e) {
            System.out.println("BillingServiceStandIn: catalogue unreadable: " + e);
            return response(RESULT_ERROR);
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        System.out.println("BillingServiceStandIn.getBuyIntent(" + sku + ")" + (mSigningKey == null ? ": user cancelled" : ""));
        if (mSigningKey == null)
            return response(RESULT_USER_CANCELED);
        if (mOwned.containsKey(sku))
            return response(RESULT_ITEM_ALREADY_OWNED);
        try {
            if (product(sku) == null)
                return response(RESULT_ITEM_UNAVAILABLE);

            String token = UUID.randomUUID().toString();
            String json = new JSONObject().put("orderId", "GPA.1234-" + (++mLastOrder)).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(mSigningKey);
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            mOwned.put(sku, new String[] { json, signature, token });

            // what Google Play's purchase screen returns once the user has bought the product
            Intent bought = new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", RESULT_OK)
                    .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
            Bundle bundle = response(RESULT_OK);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, bought, PendingIntent.FLAG_UPDATE_CURRENT));
            return bundle;
        } catch (Exception e) {
            System.out.println("BillingServiceStandIn: " + e);
            return response(RESULT_ERROR);
        }
    }

    /**
     * Lists every owned purchase, whatever the type, in one answer with no continuation token;
     * Google Play lists only the type asked for and pages long lists.
     */
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            skus.add(owned.getKey());
            data.add(owned.getValue()[0]);
            signatures.add(owned.getValue()[1]);
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            if (owned.getValue()[2].equals(purchaseToken)) {
                mOwned.remove(owned.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
