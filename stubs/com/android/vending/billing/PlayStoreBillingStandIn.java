/*
 * Stand-in for the Play Store's in-app billing service (version 3): billing is not rebuilt. It
 * answers as the store does for a player who has paid nothing: billing is supported, nothing is
 * owned, the catalogue is empty, and every buy request is answered as canceled by the user
 * (code 1). Only a test's own calls to own, list and handBackBuyIntent change that.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBillingStandIn extends IInAppBillingService.Stub {
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ITEM_NOT_OWNED = 8;

    // sku -> {purchase data, signature}
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    // sku -> details JSON
    private final Map<String, String> catalogue = new LinkedHashMap<>();
    private PendingIntent buyIntent;

    /** For a test: the player owns this purchase. */
    public void own(String sku, String purchaseData, String signature) {
        owned.put(sku, new String[] {purchaseData, signature});
    }

    /** For a test: the store lists this product. */
    public void list(String sku, String detailsJson) {
        catalogue.put(sku, detailsJson);
    }

    /** For a test: buy requests are answered with this intent, whose result the test returns. */
    public void handBackBuyIntent(PendingIntent intent) {
        buyIntent = intent;
    }

    private static Bundle answer(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if ("inapp".equals(type) && catalogue.containsKey(sku)) {
                details.add(catalogue.get(sku));
            }
        }
        Bundle bundle = answer(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (buyIntent == null) {
            return answer(USER_CANCELED);
        }
        Bundle bundle = answer(OK);
        bundle.putParcelable("BUY_INTENT", buyIntent);
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if ("inapp".equals(type)) {
            for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
                skus.add(purchase.getKey());
                data.add(purchase.getValue()[0]);
                signatures.add(purchase.getValue()[1]);
            }
        }
        Bundle bundle = answer(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<String[]> it = owned.values().iterator(); it.hasNext(); ) {
            try {
                if (new JSONObject(it.next()[0]).optString("purchaseToken").equals(purchaseToken)) {
                    it.remove();
                    return OK;
                }
            } catch (JSONException e) {
                // data the store cannot read holds no token
            }
        }
        return ITEM_NOT_OWNED;
    }
}
