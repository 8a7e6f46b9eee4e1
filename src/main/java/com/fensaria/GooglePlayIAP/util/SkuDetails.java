/*
 * Parses one entry of the getSkuDetails list. The whole JSON stays available through getJson, and
 * its productId, read with optString, becomes the key Inventory stores it under.
 */
package com.fensaria.GooglePlayIAP.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it.
 */
public class SkuDetails {
    String mItemType;
    String mSku;
    JSONObject mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = new JSONObject(jsonSkuDetails);
        mSku = mJson.optString("productId");
    }

    public String getSku() { return mSku; }
    public JSONObject getJson() { return mJson; }
}
