/*
 * Wraps the in-app billing service in three async flows. startSetup must succeed before
 * launchPurchaseFlow, queryInventoryAsync or consumeAsync can run. Each of those first calls
 * checkSetupDone and then flagStartAsync, so starting a second operation before the first ends
 * throws IabAsyncInProgressException. Inventory and consume work runs on a new background thread
 * over mService, and its result is posted to mMainHandler, which clears the async flag before
 * calling the listener. The purchase flow keeps mRequestCode and mPurchaseListener until
 * handleActivityResult matches them, then turns the signed JSON into a Purchase, optionally
 * verified, and reports an IabResult.
 */
package com.fensaria.GooglePlayIAP.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Speaks to the Play Store's in-app billing service, version 3, bound with bindService. One
 * async operation runs at a time, and its result is handed to the listener on the main thread.
 * A purchase's result comes back to the activity, which hands it to handleActivityResult.
 */
public class IabHelper {
    /**
     * Codes from 0 upward are the store's own, and 0 is the only one IabResult treats as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The negative IABHELPER_* codes never come from the store; they mark failures found here,
     * such as a RemoteException (-1001) or an unusable bundle (-1002).
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    /**
     * These item type strings are passed to every service call and stored in each Purchase, and
     * Inventory.getAllOwnedSkus filters on them.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * The API version is sent with every service call, and setup requires the service to report
     * support for it for in-app items.
     */
    static final int API_VERSION = 3;
    /**
     * These bundle and intent extra keys of the billing protocol are read by
     * getResponseCodeFromBundle, handleActivityResult and the query methods.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Paging key: queryPurchases repeats getPurchases with this token until it comes back null or
     * empty.
     */
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    /**
     * The key under which querySkuDetails puts its SKU list in the request bundle.
     */
    static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    boolean mDebugLog = false;
    String mDebugTag = "IabHelper";
    /**
     * Set only once onServiceConnected finds in-app billing supported. While it is false, every
     * operation but setup throws IllegalStateException, and once it is true startSetup throws
     * instead.
     */
    boolean mSetupDone = false;
    /**
     * Decides whether queryInventory also fetches subscription purchases and subscription details.
     */
    boolean mSubscriptionsSupported = false;
    /**
     * Guards the one-operation-at-a-time rule. It is written only by flagStartAsync and
     * flagEndAsync, both synchronized, because the end is reached from runnables posted to the
     * main thread while the start may come from another thread.
     */
    boolean mAsyncInProgress = false;
    /**
     * The name of the running operation, used only in the in-progress exception message and in
     * debug logs.
     */
    String mAsyncOperation = "";

    /**
     * Holds the application context rather than the context passed in, and uses it for the package
     * name, the package manager and bindService.
     */
    Context mContext;
    /**
     * Set in onServiceConnected and set back to null in onServiceDisconnected.
     */
    IInAppBillingService mService;
    /**
     * A handler on the main looper, so background results reach listeners on the UI thread
     * whichever thread started the operation.
     */
    final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * The key that Security.verifyPurchase checks when mKeyVerify is true, both for a new purchase
     * and for each owned purchase in queryPurchases.
     */
    String mSignatureBase64;
    boolean mKeyVerify;

    /**
     * handleActivityResult accepts a result only with this request code while the listener is
     * non-null. It then nulls the listener, so the same result is not handled twice.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Called from onServiceConnected, or directly from startSetup when the service cannot be
     * bound.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * Runs on the main thread after the async flag is cleared; inv is null whenever the query
     * threw an IabException.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * Receives the parsed purchase only on success; every failure path passes null.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Receives the same Purchase that was given to consumeAsync, whatever the result.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Thrown by flagStartAsync to the caller when another operation is still running. It is a
     * checked exception, so callers of the public operations must handle it.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /** A failed step inside an operation, with the result to report. */
    static class IabException extends Exception {
        /**
         * Carries the IabResult so the background runnables can hand it to the listener unchanged.
         */
        final IabResult mResult;

        IabException(int response, String message) {
            super(message);
            mResult = new IabResult(response, message);
        }
    }

    /**
     * @param base64PublicKey the app's public key from the Play Console, base64 X.509
     * @param keyVerify       whether purchases whose signature fails that key are refused
     */
    public IabHelper(Context ctx, String base64PublicKey, boolean keyVerify) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
        mKeyVerify = keyVerify;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /** Binds the billing service and checks that it supports in-app billing. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup runs once per helper; a second call throws before anything is bound again.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        logDebug("Starting in-app billing setup.");
        // Setup only completes inside this callback, which runs after bindService has succeeded.
        ServiceConnection serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only the service reference is dropped here; mSetupDone keeps its value.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    // In-app billing support is required: any non-zero code ends setup with that
                    // code and leaves mSetupDone false.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response,
                                "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional: a failure here only leaves the flag false,
                    // and setup still succeeds.
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName,
                            ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    mSetupDone = true;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Reached only when both support checks returned without a RemoteException.
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        // An explicit intent aimed at the store's package, since Android refuses bindService with
        // an implicit service intent on newer versions.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // An empty queryIntentServices result means the store is absent. In that case, or when
        // bindService returns false, billing unavailable (3) is reported at once and the
        // connection callback does not run.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !mContext.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Asks the store for a buy intent and starts it; the store's answer comes back through
     * handleActivityResult. A failure before that is handed to the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // Both checks run before the try, so an unset helper throws IllegalStateException and a
        // busy one throws IabAsyncInProgressException; neither reaches the listener.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            logDebug("Constructing buy intent for " + sku);
            // A synchronous binder call made on the caller's thread.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logError("Unable to buy item, Error response: " + response);
                result = new IabResult(response, "Unable to buy item");
            } else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // The request code and listener are stored before the intent starts, so
                // handleActivityResult can match the result when it comes back.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // Returns with the async flag still set; handleActivityResult ends the operation
                // once the activity passes it the result.
                return;
            }
        } catch (SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Every failure path ends here. The flag is cleared before the listener runs, so the
        // listener may start another operation, and the Purchase it gets is null.
        flagEndAsync();
        if (listener != null) listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Takes the store's answer to a purchase. Returns false when the result is not for the
     * purchase flow that is under way.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or arriving when no purchase is pending, are left for
        // the activity to handle elsewhere.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener and the async flag are cleared before anything else, so a repeated result
        // with the same code returns false.
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else {
            // getExtras may be null, and getResponseCodeFromBundle then returns 0. The outcome
            // then rests on resultCode and the two string extras, which are also null and lead to
            // -1006 under RESULT_OK.
            int responseCode = getResponseCodeFromBundle(data.getExtras());
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            // Example: RESULT_OK with response 7 gives a failure that carries 7, while
            // RESULT_CANCELED gives -1005 whatever the response code is.
            if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
                if (purchaseData == null || dataSignature == null) {
                    result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "IAB returned null purchaseData or dataSignature");
                } else {
                    try {
                        // The Purchase is built before verifying so that the failure message can
                        // name its SKU. It is then set back to null, so the listener never
                        // receives an unverified purchase.
                        purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
                        // With mKeyVerify false the signature is not checked, and any data that
                        // parses as JSON counts as success.
                        if (mKeyVerify && !Security.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                            result = new IabResult(IABHELPER_VERIFICATION_FAILED,
                                    "Signature verification failed for sku " + purchase.getSku());
                            purchase = null;
                        } else {
                            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                        }
                    } catch (JSONException e) {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                result = new IabResult(responseCode, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            } else {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }
        // The listener runs synchronously on the thread that called handleActivityResult, not
        // through mMainHandler.
        logDebug("Purchase result: " + result.getMessage());
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Asks only for owned purchases: no SKU details and no extra SKUs.
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Queries the owned purchases and, with querySkuDetails, the details of the owned SKUs and of
     * the ones named.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // The binder calls run on a new thread. The posted runnable clears the flag and then calls
        // the listener on the main thread, so the listener may start the next operation.
        new Thread(new Runnable() {
            public void run() {
                // Starts as success and is replaced only by an IabException's result, in which
                // case inv stays null.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
                } catch (IabException e) {
                    result = e.mResult;
                }
                final IabResult result_f = result;
                final Inventory inv_f = inv;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        flagEndAsync();
                        listener.onQueryInventoryFinished(result_f, inv_f);
                    }
                });
            }
        }).start();
    }

    Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus)
            throws IabException {
        Inventory inv = new Inventory();
        try {
            // Purchases are queried before details because querySkuDetails asks for every SKU
            // already owned. Subscriptions follow the same order only when setup found them
            // supported.
            queryPurchases(inv, ITEM_TYPE_INAPP);
            if (querySkuDetails) querySkuDetails(ITEM_TYPE_INAPP, inv, moreItemSkus);
            if (mSubscriptionsSupported) {
                queryPurchases(inv, ITEM_TYPE_SUBS);
                if (querySkuDetails) querySkuDetails(ITEM_TYPE_SUBS, inv, moreSubsSkus);
            }
        } catch (RemoteException e) {
            // RemoteException and JSONException become IabException with -1001 and -1002, while an
            // IabException thrown by the helper methods passes through unchanged.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return inv;
    }

    void queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException, IabException {
        // null for the first page; each later page uses the token from the previous bundle.
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The item list is checked only for presence, while the data and signature lists are
            // required and are paired by index below.
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) || purchaseDataList == null || signatureList == null) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                // With verification on, a purchase whose signature fails is logged and skipped
                // instead of failing the whole query.
                if (!mKeyVerify || Security.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    // Inventory keys purchases by SKU, so a later purchase with the same SKU
                    // replaces an earlier one.
                    inv.addPurchase(new Purchase(itemType, purchaseData, signature));
                } else {
                    logError("Purchase signature verification FAILED, not adding item: " + purchaseData);
                }
            }
            // Example: a bundle with token T leads to a second getPurchases call with T, and a
            // bundle with no token or an empty one ends the loop.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (continueToken != null && !continueToken.isEmpty());
    }

    void querySkuDetails(String itemType, Inventory inv, List<String> moreSkus)
            throws RemoteException, JSONException, IabException {
        // Starts from the owned SKUs of this type and appends moreSkus that are not already there.
        // For example, owned [a] with moreSkus [a, b] asks for [a, b].
        ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) skuList.add(sku);
            }
        }
        // No service call is made for an empty list, so inv simply gets no details for this type.
        if (skuList.isEmpty()) return;
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
        int response = getResponseCodeFromBundle(skuDetails);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "Error refreshing inventory (querying prices of items).");
        }
        ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        if (responseList == null) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
        }
        // Each JSON entry becomes a SkuDetails keyed by its productId, and one malformed entry
        // throws JSONException, which fails the whole query.
        for (String thisResponse : responseList) {
            inv.addSkuDetails(new SkuDetails(itemType, thisResponse));
        }
    }

    /** Consumes an owned purchase, so that it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        // consume runs on a new thread, and its result is posted to the main thread, which clears
        // the flag before calling the listener.
        new Thread(new Runnable() {
            public void run() {
                // Success by default; replaced by the IabException result on any failure.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                try {
                    consume(purchase);
                } catch (IabException e) {
                    result = e.mResult;
                }
                final IabResult result_f = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        flagEndAsync();
                        listener.onConsumeFinished(purchase, result_f);
                    }
                });
            }
        }).start();
    }

    void consume(Purchase itemInfo) throws IabException {
        String token = itemInfo.getToken();
        // A purchase whose JSON has neither token nor purchaseToken holds an empty token and fails
        // here with -1007, before any service call.
        if (token == null || token.isEmpty()) {
            throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + itemInfo.getSku());
        }
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error consuming sku " + itemInfo.getSku());
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + itemInfo.getSku());
        }
    }

    void checkSetupDone(String operation) {
        // Throws an unchecked exception, so calling an operation before setup has succeeded never
        // reaches a listener.
        if (!mSetupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    // A bundle or intent with no response code is taken as OK, as the store sometimes sends one.
    int getResponseCodeFromBundle(Bundle b) {
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        // Example: an Integer 1 returns 1, a Long 5 is narrowed to 5, and any other type gives
        // -1002.
        if (o instanceof Integer) return (Integer) o;
        if (o instanceof Long) return (int) ((Long) o).longValue();
        logError("Unexpected type for bundle response code: " + o.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * Synchronized so the check and the set happen atomically across threads. When it throws it
     * leaves the flag alone, so the running operation stays in charge.
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Public and unconditional: it clears the flag whatever operation is running. The posted
     * runnables and both purchase paths call it to end their operation.
     */
    public synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    void logDebug(String msg) {
        // Debug messages appear only after enableDebugLogging(true), while logError always writes.
        if (mDebugLog) Log.d(mDebugTag, msg);
    }

    void logError(String msg) {
        Log.e(mDebugTag, "In-app billing error: " + msg);
    }
}
