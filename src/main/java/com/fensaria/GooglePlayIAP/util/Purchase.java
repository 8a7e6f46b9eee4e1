package com.fensaria.GooglePlayIAP.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store signed it: its original JSON, the signature, and the SKU and token read
 * from the JSON.
 */
public class Purchase {
    String mItemType;
    String mOriginalJson;
    String mSignature;
    String mSku;
    String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    String getItemType() { return mItemType; }
    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
