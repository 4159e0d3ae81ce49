/*
 * Holds an inventory query's results in two maps keyed by product id. IabHelper fills them through
 * the package-private adders, and the public getters return null for an unknown id.
 */
package com.rennonex.sc14.gametwist.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The products' details and the purchases owned, as an inventory query found them.
 */
public class Inventory
{
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    /**
     * Adding a second purchase or detail with the same product id replaces the earlier one.
     */
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku)
    {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku)
    {
        return mPurchaseMap.get(sku);
    }

    public List<Purchase> getAllPurchases()
    {
        // Returns a fresh list, so callers can change it without touching the map.
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    void addSkuDetails(SkuDetails details)
    {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase)
    {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
