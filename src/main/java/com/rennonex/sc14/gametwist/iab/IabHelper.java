/*
 * Talks to Google Play's in-app billing service through a bound IInAppBillingService. startSetup
 * binds the service, and once onServiceConnected has set mService, queryInventoryAsync,
 * launchPurchaseFlow and consumeAsync get past checkSetupDone. Inventory queries and consumes each
 * run on a new thread and post their listener call to the main looper through mMainHandler. The
 * purchase flow starts on the caller's thread and ends when the activity hands its result to
 * handleActivityResult, which matches it by mRequestCode and mPurchaseListener. Every purchase
 * read from the service goes through verify before a listener sees it, and dispose unbinds and
 * drops the service and any pending flow.
 */
package com.rennonex.sc14.gametwist.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaks to Google Play's in-app billing service, version 3: sets billing up, queries the inventory, runs the purchase
 * flow and consumes purchases. Asynchronous work runs on a thread of its own and answers on the main thread. A purchase
 * counts only when its signature (SHA1withRSA over the purchase JSON, in base64) verifies against the public key.
 */
public class IabHelper
{
    private static final String TAG = "IabHelper";

    /**
     * Zero and three are Google Play's own response codes; the negative codes below are produced
     * by this helper for failures it detects locally, and IabResult carries either kind.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper explicitly, so it can be built on any thread, and whatever the
     * worker threads post through it runs on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;

    /**
     * Set only in onServiceConnected and cleared on disconnect or dispose; null is what
     * checkSetupDone treats as "not set up".
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    // the purchase flow under way
    private int mRequestCode;
    /**
     * Non-null only while a purchase flow is pending; handleActivityResult clears it before
     * calling it, so one flow reports at most once.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeMultiFinishedListener
    {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context context, String base64PublicKey)
    {
        // The application context is used for both bindService and unbindService, so the helper
        // keeps no reference to a caller's activity.
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable)
    {
        mDebugLog = enable;
    }

    private void logDebug(String msg)
    {
        if (mDebugLog)
            Log.d(TAG, msg);
    }

    // binds Google Play's billing service and asks whether it supports in-app billing version 3
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        // ServiceConnection callbacks arrive on the main thread, so the setup listener is called
        // there when binding succeeds.
        ServiceConnection connection = new ServiceConnection()
        {
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // asInterface can return null, which is reported as billing unavailable (3)
                    // instead of calling through a null service.
                    int response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, "Checking for in-app billing 3 support.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                listener.onIabSetupFinished(result);
            }

            public void onServiceDisconnected(ComponentName name)
            {
                logDebug("Billing service disconnected.");
                mService = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding fails the listener is called at once, on the caller's thread, and
        // mServiceConn stays null so dispose will not try to unbind.
        if (mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE))
            mServiceConn = connection;
        else
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }

    public void dispose()
    {
        logDebug("Disposing.");
        // Unbinds only a connection that bindService accepted.
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Passes as soon as the service is connected, even when isBillingSupported returned a non-zero
     * code, so callers must check the setup result themselves.
     */
    private void checkSetupDone(String operation)
    {
        if (mService == null)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener)
    {
        // Runs on the caller's thread, so calling before setup throws to the caller instead of
        // inside the worker.
        checkSetupDone("queryInventory");
        new Thread(new Runnable()
        {
            public void run()
            {
                // The listener receives this inventory even on failure, possibly part filled: if
                // the second of two purchases fails verification, the first is already added and
                // the result is -1003.
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases(inventory);
                    // Product details are fetched only after purchases succeeded and only when the
                    // caller asked for them.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
                        response = querySkuDetails(inventory, moreSkus);
                    result = new IabResult(response, "Inventory refresh.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing the inventory: " + e);
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    private int queryPurchases(Inventory inventory) throws Exception
    {
        // The null continuation token asks for purchases from the start.
        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK)
            return response;

        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // Purchase data and signatures are paired by index, and one failed verification ends the
        // whole query with -1003.
        for (int i = 0; i < data.size(); i++) {
            Purchase purchase = new Purchase(data.get(i), signatures.get(i));
            if (!verify(purchase))
                return IABHELPER_VERIFICATION_FAILED;
            inventory.addPurchase(purchase);
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inventory, List<String> skus) throws Exception
    {
        // No ids means no service call, so the inventory then holds no SkuDetails at all.
        if (skus == null || skus.isEmpty())
            return BILLING_RESPONSE_RESULT_OK;

        Bundle query = new Bundle();
        // Copied into an ArrayList because Bundle stores only ArrayList string lists.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK)
            return response;

        for (String json : details.getStringArrayList("DETAILS_LIST"))
            inventory.addSkuDetails(new SkuDetails(json));
        return BILLING_RESPONSE_RESULT_OK;
    }

    // asks Google Play for the purchase screen; its result comes back through handleActivityResult
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData)
    {
        checkSetupDone("launchPurchaseFlow");
        IabResult result;
        try {
            // extraData is sent as the developer payload, which Purchase reads back from the
            // purchase JSON as developerPayload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                logDebug("Launching buy intent for " + sku);
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the intent is sent so that handleActivityResult can recognise the
                // result when it comes back.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The result arrives in the activity's onActivityResult, which has to pass it on
                // to handleActivityResult.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // Every failure path ends here, calling the listener synchronously with a null purchase
        // and leaving no flow pending.
        mPurchaseListener = null;
        listener.onIabPurchaseFinished(result, null);
    }

    // returns whether the activity result was the purchase flow's
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // mRequestCode starts at 0, so a result with request code 0 before any flow is still
        // rejected by the null listener check.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;

        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        Purchase purchase = null;
        IabResult result;
        // A missing RESPONSE_CODE extra counts as success; null data gives -1002, so RESULT_OK
        // with no data reports "Problem purchasing item." with -1002.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);

        // Cancellation is checked first, so it wins over whatever response code the data carries.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled.");
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            try {
                // Bad JSON makes the Purchase constructor throw, which is caught below and
                // reported as -1002.
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                if (!verify(purchase)) {
                    purchase = null;
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                }
            } catch (Exception e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data: " + e);
            }
        }
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    // consumes the purchases; the listener gets its own copy of the list, with a result for each
    public void consumeAsync(List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
    {
        checkSetupDone("consume");
        // The copy isolates the worker from later changes to the caller's list, and the listener
        // receives this same copy.
        final List<Purchase> toConsume = new ArrayList<Purchase>(purchases);
        new Thread(new Runnable()
        {
            public void run()
            {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Purchases are consumed one after another, giving one result for each purchase in
                // list order; a failure does not stop the remaining ones.
                for (Purchase purchase : toConsume)
                    results.add(consume(purchase));
                mMainHandler.post(new Runnable()
                {
                    public void run()
                    {
                        listener.onConsumeMultiFinished(toConsume, results);
                    }
                });
            }
        }).start();
    }

    private IabResult consume(Purchase purchase)
    {
        String token = purchase.getToken();
        // Purchase reads a missing token as an empty string, so an empty token is rejected with
        // -1007 without calling the service.
        if (token == null || token.isEmpty())
            return new IabResult(IABHELPER_MISSING_TOKEN, "Purchase has no token: " + purchase.getSku());
        try {
            // The service's code is passed through unchanged, 0 meaning consumed.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            return new IabResult(response, "Consuming " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
        }
    }

    private boolean verify(Purchase purchase)
    {
        try {
            // The key is decoded again on each call; any exception while decoding or verifying is
            // logged and counts as failed verification.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            // The signature covers the exact bytes of the original JSON string, so the stored text
            // is used rather than anything rebuilt from the parsed fields.
            signature.update(purchase.mOriginalJson.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(purchase.mSignature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
