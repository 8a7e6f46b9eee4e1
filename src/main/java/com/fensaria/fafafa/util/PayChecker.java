/*
 * Stores data per order key in one static map shared by all callers.
 */
package com.fensaria.fafafa.util;

import java.util.HashMap;

public class PayChecker {
    public static HashMap<String, String> pay_signed_data = new HashMap<>();

    public static void addSignData(String order, String data) {
        pay_signed_data.put(order, data);
    }

    public static String getSignData(String order) {
        // Returns null for an order never added or already removed.
        return pay_signed_data.get(order);
    }

    public static void removeSignData(String order) {
        pay_signed_data.remove(order);
    }
}
