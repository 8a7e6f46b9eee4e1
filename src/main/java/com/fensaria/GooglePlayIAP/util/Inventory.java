/*
 * Collects what queryInventory found in two maps keyed by SKU: purchases added by queryPurchases
 * and details added by querySkuDetails, which reads getAllOwnedSkus to decide what to ask for.
 * Lookups return null for an unknown SKU.
 */
package com.fensaria.GooglePlayIAP.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the owned purchases and the product details, by SKU.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    /**
     * An in-app item and a subscription with the same SKU share one key, and the later put wins.
     */
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
    public boolean hasDetails(String sku) { return mSkuMap.containsKey(sku); }

    /** Forgets a purchase, as after it was consumed. */
    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    List<String> getAllOwnedSkus(String itemType) {
        // A new list on each call, in HashMap iteration order, which is not defined.
        List<String> result = new ArrayList<String>();
        for (Purchase p : mPurchaseMap.values()) {
            if (p.getItemType().equals(itemType)) result.add(p.getSku());
        }
        return result;
    }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }
    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
