/*
 * Parses the store's signed purchase JSON and keeps the raw text for toString. JSON without
 * productId throws JSONException, while a missing purchaseToken becomes an empty string and a
 * missing developerPayload becomes null.
 */
package com.quaneno.inapp.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, from the purchase data that the store signs.
 */
public class Purchase
{
    private String mSku              = null;
    private String mToken            = null;
    private String mDeveloperPayload = null;
    private String mOriginalJson     = null;

    public Purchase(String json) throws JSONException
    {
        mOriginalJson = json;
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload", null);
    }

    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getDeveloperPayload() { return mDeveloperPayload; }

    public String toString()
    {
        return "Purchase: " + mOriginalJson;
    }
}
