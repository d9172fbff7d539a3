/*
 * Parses one entry of the DETAILS_LIST that getSkuDetails answers. A missing productId throws
 * JSONException, which IabHelper reports as -1002, while a missing price, title or description
 * becomes an empty string.
 */
package com.quaneno.inapp.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of the store's catalog, from the JSON that getSkuDetails answers.
 */
public class SkuDetails
{
    private String mSku         = null;
    private String mPrice       = null;
    private String mTitle       = null;
    private String mDescription = null;

    public SkuDetails(String json) throws JSONException
    {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
}
