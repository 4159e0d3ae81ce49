package com.rennonex.sc14.gametwist.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, read from the JSON that Google Play returns for it.
 */
public class SkuDetails
{
    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;

    public SkuDetails(String json) throws JSONException
    {
        JSONObject o = new JSONObject(json);
        // Missing keys read as "".
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mPrice = o.optString("price");
    }

    String getSku()
    {
        return mSku;
    }

    // "productId;title;description;price;owned", owned 1 when there is a purchase, else 0
    public String toUnityString(Purchase purchase)
    {
        // For example "coins100;Coins;100 coins;0,99 €;1". Fields are joined as they are, with
        // nothing escaped.
        return mSku + ";" + mTitle + ";" + mDescription + ";" + mPrice + ";" + (purchase != null ? 1 : 0);
    }
}
