/*
 * Drives the billing plugin against PlayStoreBillingStandIn under Robolectric and checks what
 * reaches the game. installPlayStore makes binding the store's bind intent hand back a given store
 * object. init runs the plugin's setup and waits for its InitCallback. awaitGame polls the game's
 * messages while idling the main looper. Purchase data is signed with a key pair made once per
 * class, and its public half is given to the plugin, so tests can pass good or forged signatures.
 */
package com.fensaria.fafafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBillingStandIn;
import com.fensaria.GooglePlayIAP.GooglePlayIAPPlugin;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * A 1024-bit RSA pair made when the class loads. The private half signs purchases in sign; the
     * public half, X.509 encoded as Base64 text, is the key the plugin checks against.
     */
    static final KeyPair KEYS;
    static final String PUBLIC_KEY;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            KEYS = generator.generateKeyPair();
            PUBLIC_KEY = java.util.Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so a failing key generator is
            // wrapped, and the class then fails to load.
            throw new IllegalStateException(e);
        }
    }

    private SlotsActivity activity;
    private GooglePlayIAPPlugin plugin;

    /** Installs the Play Store's billing service, as on a phone that has the store. */
    static PlayStoreBillingStandIn installPlayStore() {
        PlayStoreBillingStandIn store = new PlayStoreBillingStandIn();
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        Application app = RuntimeEnvironment.getApplication();
        // Resolving the bind intent for com.android.vending finds this service. Binding to that
        // component then returns the store object, whose Stub answers asInterface with itself in
        // the same process.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), info);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
        return store;
    }

    /** Waits for the game's next message to this method, idling the main thread as a phone would. */
    static String awaitGame(String method) throws InterruptedException {
        String prefix = "ArkObject." + method + ": ";
        // Allows up to 500 rounds of idling plus a 10 ms sleep, so a message from a background
        // thread has a few seconds to arrive. The text after the prefix is returned, e.g.
        // ArkObject.InitCallback: {"code":0} gives {"code":0}.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String message : AppTest.toGame()) {
                if (message.startsWith(prefix)) {
                    // Tests that wait twice for the same method, as the consume test does with
                    // ConsumeCallback, expect the second wait to find only newer output.
                    ShadowLog.clear();
                    return message.substring(prefix.length());
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing reached " + method + "; the game got " + AppTest.toGame());
    }

    static String purchaseJson(String sku, String token) {
        // Only sku and token vary, e.g. purchaseJson("sku1", "t1") carries purchaseToken t1, which
        // the store's consumePurchase matches on.
        return "{\"orderId\":\"GPA.1\",\"packageName\":\"com.fensaria.fafafa\",\"productId\":\"" + sku
                + "\",\"purchaseState\":0,\"developerPayload\":\"order-1\",\"purchaseToken\":\"" + token + "\"}";
    }

    static String sign(String data) throws Exception {
        // Signs with SHA1withRSA over UTF-8 bytes and gives Base64 with no line breaks. These
        // signatures are deterministic, so signing the same text twice gives the same string,
        // which the purchase test compares against.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(KEYS.getPrivate());
        signature.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    @Before
    public void startGame() {
        activity = AppTest.launch();
        plugin = GooglePlayIAPPlugin.getInst();
    }

    PlayStoreBillingStandIn init(boolean keyVerify, PlayStoreBillingStandIn store) throws Exception {
        plugin.initGooglePlayIAP(PUBLIC_KEY, "sku1,sku2", true, keyVerify);
        // keyVerify decides whether the plugin checks signatures. Code 0 is required before any
        // caller goes on.
        assertEquals(0, new JSONObject(awaitGame("InitCallback")).getInt("code"));
        return store;
    }

    @Test
    public void initAnswersWithTheSetupResult() throws Exception {
        plugin.initGooglePlayIAP(PUBLIC_KEY, "sku1,sku2", true, false);
        // Before the store is installed nothing can be bound, and setup should answer code 3.
        // Installing the store then lets a second init answer 0.
        assertEquals(3, new JSONObject(awaitGame("InitCallback")).getInt("code"));
        init(false, installPlayStore());
    }

    @Test
    public void purchaseUnpaidFails() throws Exception {
        init(false, installPlayStore());
        plugin.googlePlayPurchaseRequest("sku1", "order-1");
        // With no buy intent handed back, the store answers getBuyIntent with USER_CANCELED, so
        // the game should get code 1.
        assertEquals(1, new JSONObject(awaitGame("PurchaseRequestFailed")).getInt("code"));
    }

    @Test
    public void purchaseReturnedByTheStoreIsCheckedAndSentToTheGame() throws Exception {
        PlayStoreBillingStandIn store = init(true, installPlayStore());
        store.handBackBuyIntent(PendingIntent.getActivity(activity, 0, new Intent("store.buy"), PendingIntent.FLAG_IMMUTABLE));
        String data = purchaseJson("sku1", "token-1");

        plugin.googlePlayPurchaseRequest("sku1", "order-1");
        // The store's PendingIntent is started for a result under request code 10002, the code the
        // result below must carry.
        assertEquals(10002, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        shadowOf(activity).callOnActivityResult(10002, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data)));
        // With key checking on, a correctly signed result reaches the game as CheckPurchase,
        // carrying the signature, the signed data and the package name.
        JSONObject check = new JSONObject(awaitGame("CheckPurchase"));
        assertEquals(sign(data), check.getString("signature"));
        assertEquals(data, check.getString("signed_data"));
        assertEquals("com.fensaria.fafafa", check.getString("bundle_id"));

        plugin.googlePlayPurchaseRequest("sku1", "order-2");
        // The buy intent stays set, so the second request gets this far. This signature is over
        // other text, so the game should get -1003 instead of CheckPurchase.
        shadowOf(activity).callOnActivityResult(10002, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign("other")));
        assertEquals(-1003, new JSONObject(awaitGame("PurchaseRequestFailed")).getInt("code"));
    }

    @Test
    public void ownedQueryListsOnlyTheInitSkusWithAGoodSignature() throws Exception {
        PlayStoreBillingStandIn store = installPlayStore();
        store.own("sku1", purchaseJson("sku1", "t1"), sign(purchaseJson("sku1", "t1")));
        store.own("other", purchaseJson("other", "t2"), sign(purchaseJson("other", "t2")));
        store.own("sku2", purchaseJson("sku2", "t3"), sign("forged"));
        // The store returns all three purchases, but only sku1 should be listed: other was not
        // named at init, and sku2's signature fails while keyVerify is true.
        init(true, store);
        plugin.googlePlayGetOwnPurchaseQuery();
        JSONArray owned = new JSONObject(awaitGame("GetOwnPurchaseCallback")).getJSONArray("havepurchased");
        assertEquals(1, owned.length());
        assertEquals("sku1", owned.getJSONObject(0).getString("sku"));
        assertEquals("t1", owned.getJSONObject(0).getJSONObject("signedjsonobj").getString("purchaseToken"));
    }

    @Test
    public void consumeRemovesAnOwnedSkuAndRefusesOneNotOwned() throws Exception {
        PlayStoreBillingStandIn store = installPlayStore();
        store.own("sku1", purchaseJson("sku1", "t1"), sign(purchaseJson("sku1", "t1")));
        init(false, store);

        // The store drops the purchase whose token matches, so the next owned query lists nothing.
        plugin.googlePlayConsumeRequest("sku1");
        JSONObject consumed = new JSONObject(awaitGame("ConsumeCallback"));
        assertEquals(0, consumed.getInt("code"));
        assertEquals("sku1", consumed.getString("sku"));
        plugin.googlePlayGetOwnPurchaseQuery();
        assertEquals(0, new JSONObject(awaitGame("GetOwnPurchaseCallback")).getJSONArray("havepurchased").length());

        plugin.googlePlayConsumeRequest("sku2");
        JSONObject refused = new JSONObject(awaitGame("ConsumeCallback"));
        // sku2 was never owned, so the answer is -1, still naming the sku.
        assertEquals(-1, refused.getInt("code"));
        assertEquals("sku2", refused.getString("sku"));
    }

    @Test
    public void skuDetailsNameEveryInitSku() throws Exception {
        // A new plugin that was never initialised only logs a failure under ArkObject and sends
        // the game nothing.
        new GooglePlayIAPPlugin().GetSkuDetail();
        assertTrue(ShadowLog.getLogsForTag("ArkObject").get(0).msg.startsWith("GetSkuDetail failed"));
        assertTrue(AppTest.toGame().isEmpty());

        PlayStoreBillingStandIn store = installPlayStore();
        store.list("sku1", "{\"productId\":\"sku1\",\"price\":\"$0.99\"}");
        init(false, store);
        plugin.GetSkuDetail();
        JSONObject details = new JSONObject(awaitGame("GetSkuDetailCallback"));
        assertEquals("$0.99", details.getJSONObject("sku1").getString("price"));
        // sku2 was named at init but not listed by the store, so it appears as an empty object;
        // other was never named and is absent.
        assertEquals(0, details.getJSONObject("sku2").length());
        assertFalse(details.has("other"));
    }
}
