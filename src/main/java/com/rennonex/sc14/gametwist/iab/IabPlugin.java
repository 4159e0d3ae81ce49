/*
 * Connects Unity to Google Play in-app billing through IabHelper and reports every outcome to
 * Unity as a ';'-separated message. init parses the product definitions, checks that the billing
 * service exists and starts setup. A successful setup queries the inventory, which sends the
 * product list and then any unconsumed consumable purchases. purchase records the SKU and payload
 * and launches the purchase flow; the result comes back through onActivityResult to
 * PurchaseFinishedListener. Consumable purchases collect in a shared list that consumePurchases
 * hands to consumeAsync and that MultiConsumeFinishedListener empties.
 */
package com.rennonex.sc14.gametwist.iab;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.rennonex.sc14.gametwist.AndroidPlugin;
import com.rennonex.sc14.gametwist.Plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

public class IabPlugin extends Plugin 
{	
    public static String TAG = "IABPlugin";
	private IabHelper mHelper;
	
	private PurchaseFinishedListener mPurchaseFinishedListener = new PurchaseFinishedListener();
	public class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener
	{
		/**
		 * IabHelper calls this after the purchase flow. Failures become "error;itemalreadyowned"
		 * or "error;error" and return early.
		 */
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			logInfo(TAG, "result response: " + result.getResponse());

			if (result.isFailure())
			{
				logError(TAG, "Error purchasing '" + mSku + "': " + result);
				
				// 7: item already owned
				if (result.getResponse() == 7)
                    UnitySendMessage("error;itemalreadyowned");
				else
					UnitySendMessage("error;error");

				return;
			} 
 
			// The purchase is accepted only if both the payload and the SKU match what purchase()
			// stored; a result for any other request is reported as "error;error".
			if (purchase.getDeveloperPayload().equals(mDeveloperPayload) && purchase.getSku().equals(mSku))
			{
			    // Consumables are queued for a later consumePurchases call, and the base64 form of
			    // the purchase is sent to Unity either way.
			    if (isConsumable(mSku))
			        mConsumablePurchases.add(purchase);
			        
                UnitySendMessage("purchase;" + purchase.base64());
				return;
			}
			else
			{
				logError(TAG, "error while purchasing, not the same object");
				UnitySendMessage("error;error");
				return;
			}
		}
	}
    
	private InventoryFinishedListener mInventoryFinishedListener = new InventoryFinishedListener();
	public class InventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener
	{
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {
            logInfo(TAG, "Query inventory finished.");

            if (result.isFailure()) 
            {
                logError(TAG, "Error query inventory: " + result);
				UnitySendMessage("error;products");
				return;
            }

            logInfo(TAG, "Query inventory was successful.");
            // The inventory is kept because buildProductsString and sendOpenPurchases read it
            // right after.
            mInventory = inventory;
            
            UnitySendMessage("getProducts;" + buildProductsString());
            // This runs after the product list is sent, so Unity receives "getProducts;..." before
            // "openPurchases...".
            sendOpenPurchases();
		}
	}

    private void sendOpenPurchases()
    {
        List<Purchase> purchases = mInventory.getAllPurchases();
        // Every entry begins with ';'. With no open purchases the message is just "openPurchases";
        // with one it reads "openPurchases;" followed by the SKU, order id and purchase time.
        StringBuilder inventory = new StringBuilder();
        
        for (int i = 0; i < purchases.size(); i++)
        {
            Purchase p = purchases.get(i);
            ProductDefinition def = GetProductDefinition(p.getSku());
            
            // only sanity check two things here
            // - purchase state, and consume it only if purchased.
            // - definition type must be consumable.
            if (p.getPurchaseState() == 0 && def != null && def.Type == ProductType.CONSUMABLE)
            {
                // These are also queued, so the next consumePurchases call consumes purchases
                // still open in the inventory.
                mConsumablePurchases.add(p);
                logInfo(TAG, "an open purchase to consume: " + p);
                inventory.append(";");
                inventory.append(p.getSku());
                inventory.append(";");
                inventory.append(p.getOrderId());
                inventory.append(";");
                inventory.append(p.getPurchaseTime());
            }    
        }
        
        UnitySendMessage("openPurchases" + inventory);
    }

    public class MultiConsumeFinishedListener implements IabHelper.OnConsumeMultiFinishedListener
    {

        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
        {
            // Results and purchases are paired by index, so result i belongs to purchase i.
            for (int i = 0; i < results.size(); i++)
            {
                IabResult result = results.get(i);
                Purchase p = purchases.get(i);
                
                // Each purchase is removed whether or not consumption succeeded. A failed item
                // stays out of the queue until an inventory query or a new purchase adds it again.
                mConsumablePurchases.remove(p);
                
                logInfo(TAG, "Consumption finished. Purchase: " + p + ", result: " + result);
    
                if (result.isFailure())
                {
                    logError(TAG, "Error consuming an item: " + result);
                    UnitySendMessage("error;consume");
                    continue;
                }
    
                // TODO: send message if all are consumed!
                UnitySendMessage("consumePurchases;" + p.getSku() + ";" + p.getOrderId());
            }
        }
    }

	private MultiConsumeFinishedListener mMultiConsumeFinishedListener = new MultiConsumeFinishedListener();


	private String mSku;
	private String mDeveloperPayload;
	private Inventory mInventory;
	private List<ProductDefinition> mProductDefinitions;
	private Timer mUpdateTimer;
	private List<Purchase> mConsumablePurchases = new ArrayList<Purchase>();

	
	static final int RC_REQUEST = 10001; // arbitrary request code for the purchase flow
	public static int TESTVALUE = 0;

	@Override
	public String GetUnityObjectName() 
	{
		return "IabAndroidPlugin";
	}

	@Override
	public void onDestroy()
	{
	    super.onDestroy();
	}
	
	/**
	 * Disposes the helper and clears it, then tells Unity "terminate" even when no helper existed.
	 */
	public void terminate()
	{
	    if (mHelper != null)
	    {
	        logInfo(TAG, "destroying iab helper");
	        mHelper.dispose();
	    }
	    
	    mHelper = null;
	    
	    UnitySendMessage("terminate");
	}
	
	
	/**
	 * Holds one parsed entry of the definition string: a product id and its type.
	 */
	private class ProductDefinition
	{
		public String Id;
		public ProductType Type;
	}
	
	public enum ProductType
	{
		NON_CONSUMABLE(0), 
		CONSUMABLE(1),
		BUNDLE_NON_CONSUMABLE(2);
		
		private int value;
		private ProductType(int value) {
			this.value = value;
		}
		
		public int getValue()
		{
			return this.value;
		}
		
		/**
		 * Any value outside 0 to 2 falls back to NON_CONSUMABLE; for example, 7 gives
		 * NON_CONSUMABLE.
		 */
		public static ProductType fromInt(int value)
		{
			switch (value)
			{
			case 0:
				return NON_CONSUMABLE;
			case 1:
				return CONSUMABLE;
			case 2:
			    return BUNDLE_NON_CONSUMABLE;
			default:
				return NON_CONSUMABLE;
			}
		}
	
	};
	 
	
	/**
	 * parses ';'-separated pairs of product id and product type
	 * @param itemString
	 */
	private void parseProductDefinition(String itemString)
	{
		// The list is replaced first, so null or empty input leaves no definitions. Items are read
		// two at a time: "coins;1;noads;0" yields coins as CONSUMABLE and noads as NON_CONSUMABLE.
		mProductDefinitions = new ArrayList<ProductDefinition>();

		if (itemString == null || itemString.isEmpty())
		    return;

		List<String> productDefinitions = Arrays.asList(itemString.split(";"));
		
		for (int i = 0; i < productDefinitions.size(); i+=2)
		{
			ProductDefinition p = new ProductDefinition();
			p.Id = productDefinitions.get(i);
			p.Type = ProductType.fromInt(Integer.parseInt(productDefinitions.get(i+1)));
			
			mProductDefinitions.add(p);
		}
		
		return;
	}

	public void init(String base64EncodedPublicKey, String productDefinition)
	{
	    logInfo(TAG, "init");

		// The helper is created before the availability check, so mHelper is set even when billing
		// turns out to be unavailable.
		mHelper = new IabHelper(AndroidPlugin.CurrentActivity, base64EncodedPublicKey);

        // Helper debug logging follows the plugin log flag as it stands when init runs.
        mHelper.enableDebugLogging(AndroidPlugin.isLogEnabled);

		parseProductDefinition(productDefinition);

		if (!checkBillingAvailable())
		    return;

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
			public void onIabSetupFinished(IabResult result) 
			{
				if (!result.isSuccess()) 
				{
				    logError(TAG, "Problem setting up In-app Billing: " + result);
					UnitySendMessage("error;init");
					return;
				}			
				
				logInfo(TAG, "iab successfully set up");

				// An empty argument keeps the definitions parsed above and queries the inventory
				// for them.
				getProducts("");
			}
		});		
	}

	
	private boolean checkBillingAvailable() 
    {
	    // On failure, Unity gets "error;paymentnotavailable" and the caller stops.
	    if (!isBillingV3Available(AndroidPlugin.CurrentActivity))
	    {
	        logError(TAG, "in app billing v3 not available");
	        UnitySendMessage("error;paymentnotavailable");
	        return false;
	    }
	    
	    return true;
    }

    public static boolean isBillingV3Available(Context context)
    {
        PackageManager packageManager = context.getPackageManager(); 
        
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND"); 
        // Asks the package manager for services that handle the billing bind action; any match
        // counts as available.
        List<ResolveInfo> list = packageManager.queryIntentServices(serviceIntent, 0); 
        
        // if size returned is higher than 0, then billing API is available
        if (list.size() > 0)
            return true;
        
        return false;
    }

	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{	
	    logInfo(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	    
	        // IabHelper gets the first chance at the result. Results it does not recognize go to
	        // the base class, which ignores them.
	        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) 
	        {
	            super.onActivityResult(requestCode, resultCode, data);         
			}
	        else 
	        {
	            logInfo(TAG, "onActivityResult handled by IabHelper");
			}
	}

	
	
	public void purchase(String sku, String developerPayload)
	{	
	    
	    if (!checkBillingAvailable())
	        return;
	    
	    // These are stored for PurchaseFinishedListener, which compares the returned purchase
	    // against them. A new call replaces the values of any pending purchase.
	    mSku = sku;
		mDeveloperPayload = developerPayload;

		mHelper.launchPurchaseFlow(AndroidPlugin.CurrentActivity, sku, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
	}

	
	public void consumePurchases()
	{
	    if (!checkBillingAvailable())
	        return;
	    
        AndroidPlugin.CurrentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
            
                // This runs on the UI thread. An empty queue is reported to Unity as
                // "error;consume" instead of starting a consume.
                int size = mConsumablePurchases.size();
                
                if (size > 0)
                {
                    logInfo(TAG, "Starting consumption of " + size + " purchases");
                    mHelper.consumeAsync(mConsumablePurchases, mMultiConsumeFinishedListener);	                    
                }
                else
                {
                    UnitySendMessage("error;consume");
                }
            }
        });
	}
	
	
	public void getProducts(String productDefinition)
	{		
	    if (!checkBillingAvailable())
            return;
	    
	    // Only a non-empty argument replaces the stored definitions.
	    if (!productDefinition.equals(""))
	        parseProductDefinition(productDefinition);        //name is a bit odd, since its in getproducts, but when calling getproducts without skuParams
	                                                          //it won't overwrite the existing ones
	        
	    AndroidPlugin.CurrentActivity.runOnUiThread(new Runnable()
        {
                public void run()
                {
                    try
                    {
                        List<String> productIds = GetProductDefinitionIds();		

                        // Asks for SKU details as well (first argument true) for every defined id,
                        // in definition order; the result goes to InventoryFinishedListener.
                        mHelper.queryInventoryAsync(true, productIds, mInventoryFinishedListener);
                    }
                    catch (IllegalStateException e) //["An exception occurred in the iab plugin while performing async ops: "Can't start async operation (refresh inventory) because another async operation(refresh inventory) is in progress."]
                    {
                        //DO NOTHING
                    }
                    catch (Exception e)
                    {
                        logError(TAG, "IabPlugin.getProducts failed");
                        e.printStackTrace();
                    }
                }
        });
	}
	
	private ProductDefinition GetProductDefinition(String productId)
	{
		// A linear search returns the first entry with a matching id, or null for a SKU that was
		// never defined.
		for (int i = 0; i < mProductDefinitions.size(); i++)
		{
			ProductDefinition p = mProductDefinitions.get(i); 
			
			if (p.Id.equals(productId))
				return p;
		}
		
		return null;
	}


	private List<String> GetProductDefinitionIds()
	{
		ArrayList<String> ids = new ArrayList<String>();
		
		for (int i = 0; i < mProductDefinitions.size(); i++)
		{
			ids.add(mProductDefinitions.get(i).Id);
		}
		
		return ids;
	}


	// builds the products string to be sent to unity
	private String buildProductsString()
	{
	    StringBuilder builder = new StringBuilder();
	    List<String> productIds = GetProductDefinitionIds();
	    
		for (int i = 0; i < productIds.size(); i++)
		{
		    if (builder.length() > 0)
		        builder.append(";");

		    String sku = productIds.get(i);
	        // SKUs without details in the inventory are skipped. Each of the others appends its
	        // Unity string, built with the inventory's purchase for that SKU.
	        SkuDetails d = mInventory.getSkuDetails(sku);
	        
	        if (d != null)
	        {
	            Purchase p = mInventory.getPurchase(sku);
	            builder.append(d.toUnityString(p));
	        }
		}
		
		return builder.toString();
	}

	
	private boolean isConsumable(String sku)
	{
		// Unknown SKUs count as not consumable.
		ProductDefinition def = GetProductDefinition(sku);

		if (def != null)
		{
			if (def.Type == ProductType.CONSUMABLE)
				return true;
		}
		return false;
	}
	
}
