/*
 * Connects Google Play in-app billing, through IabHelper, to a Unity scene object by sending JSON
 * strings with UnityPlayer.UnitySendMessage to "ArkObject". initGooglePlayIAP must run first: it
 * stores the SKU list and key, builds the helper and, once setup succeeds, queries the inventory
 * once and caches it in _inventory. Purchase, consume, owned-purchase and SKU-detail requests then
 * start asynchronous helper calls, and their listeners turn each result into JSON. A consume of a
 * SKU missing from the cached inventory sets _isReadyConsume and _isReadyConsumeSku and starts a
 * fresh query. The inventory listener then either retries the consume or reports a failure, so
 * these two fields carry state between calls.
 */
package com.fensaria.GooglePlayIAP;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fensaria.ArkMainActivity;
import com.fensaria.GooglePlayIAP.util.IabHelper;
import com.fensaria.GooglePlayIAP.util.IabResult;
import com.fensaria.GooglePlayIAP.util.Inventory;
import com.fensaria.GooglePlayIAP.util.Purchase;
import com.fensaria.GooglePlayIAP.util.Security;
import com.fensaria.fafafa.MyLog;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayIAPPlugin {
	static GooglePlayIAPPlugin inst = null;

	/**
	 * Lazily creates the shared instance on first call; the constructor is public, so other
	 * instances can still be made directly.
	 */
	public static GooglePlayIAPPlugin getInst() {

		if (inst == null)
			inst = new GooglePlayIAPPlugin();
		return inst;
	}

	/**
	 * Pending-consume state, set when a consume finds no cached purchase for the SKU.
	 * mGotInventoryListener reads it to retry, and clears it on a miss; mConsumeFinishedListener
	 * clears it after any consume.
	 */
	String _isReadyConsumeSku;
	boolean _isReadyConsume;
	/**
	 * SKUs from the init list, reused to filter owned purchases and to request SKU details.
	 */
	JSONArray googlePlayIapList;
	String _googlePublicKey;
	/**
	 * Null until the first successful query after setup; replaced by each successful query and
	 * pruned when a consume succeeds.
	 */
	Inventory _inventory;
	/**
	 * Given to IabHelper; here it also decides whether the test-mode log runs a real signature
	 * check.
	 */
	boolean keyVerify;
	boolean _isTestMode;
	
	IabHelper googlePlayHelper =null;
	final String GoogleTag = "ArkObject";
	/**
	 * Request code given to launchPurchaseFlow for the purchase activity.
	 */
	final int GOOGLEPLAY_IAP_REQUEST = 10002;

	public GooglePlayIAPPlugin(){
		_isReadyConsume = false;
		keyVerify = false;
	}

	public void initGooglePlayIAP(String googlePublicKey, String googleSKUList,
			boolean isTestMode, boolean d_keyVerify) {

		MyLog.setIsShowLog(isTestMode);
		_isTestMode = isTestMode;
		_googlePublicKey = googlePublicKey;
		keyVerify = d_keyVerify;
		// Split has no trimming: "a, b" yields SKUs "a" and " b", and an empty string yields one
		// empty SKU.
		String[] sku_list = googleSKUList.split(",");

		googlePlayIapList = new JSONArray();

		for (int i = 0; i < sku_list.length; ++i) {
			googlePlayIapList.put(sku_list[i]);
		}

		googlePlayHelper = new IabHelper(ArkMainActivity.mContext,
				googlePublicKey, d_keyVerify);
		googlePlayHelper.enableDebugLogging(isTestMode);
		// Setup is asynchronous. Each outcome goes to InitCallback with code and message, except
		// when setup is not done or another operation is running; then nothing is sent.
		googlePlayHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					UnityPlayer
							.UnitySendMessage(
									"ArkObject",
									"InitCallback",
									CreateGoogleIabResultJson(result)
											.toString());
					return;
				}
				try {
					// Guards queryInventoryAsync, which can throw IabAsyncInProgressException
					// while another operation runs.
					if (googlePlayHelper.isSetupDone()
							&& !googlePlayHelper.isAsyncInProgress()) {
						googlePlayHelper
								.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
									@Override
									public void onQueryInventoryFinished(
											IabResult result, Inventory inventory) {
										if (result.isFailure()) {
											UnityPlayer
													.UnitySendMessage(
															"ArkObject",
															"InitCallback",
															CreateGoogleIabResultJson(
																	result)
																	.toString());
										} else {
											// Cached before reporting so consume requests can look
											// up purchases without a new query.
											_inventory = inventory;
											try {
												UnityPlayer
														.UnitySendMessage(
																"ArkObject",
																"InitCallback",
																CreateGoogleIabResultJson(
																		result)
																		.toString());
											} catch (Exception e) {
												UnityPlayer
														.UnitySendMessage(
																"ArkObject",
																"InitCallback",
																CreateGoogleIabResultJson(
																		result)
																		.toString());
												e.printStackTrace();
											}
										}
									}
								});
					}
				} catch (IabHelper.IabAsyncInProgressException e) {
					e.printStackTrace();
				}
			}

		});
	}


	/**
	 * uniqueID is passed to the purchase flow as extra data. The callback hands activity results
	 * to the helper, which reports the purchase outcome to mPurchaseFinishedListener.
	 */
	public void googlePlayPurchaseRequest(final String productID, String uniqueID) {
		if (googlePlayHelper != null) {
			ArkMainActivity
					.registerOnActivityResultCallBack(new ArkMainActivity.cbEvent() {
						@Override
						public void cbEvent(int requestCode, int resultCode,
								Intent data) {

						googlePlayHelper.handleActivityResult(requestCode,
								resultCode, data);
					}
			});

			if (googlePlayHelper != null) {
				// Clears the helper's pending-operation mark so launchPurchaseFlow is not refused
				// because of an earlier operation that never finished.
				googlePlayHelper.flagEndAsync();
			}
			
			try {
				googlePlayHelper.launchPurchaseFlow(
						ArkMainActivity.mActivity, productID,
						GOOGLEPLAY_IAP_REQUEST, mPurchaseFinishedListener,
						uniqueID);
			} catch (IabHelper.IabAsyncInProgressException e1) {
				e1.printStackTrace();
			}

		} else {
			// Without a helper the request is dropped and Unity gets no callback.
			return;
		}
	}

	public void googlePlayGetOwnPurchaseQuery()
	{
		if (googlePlayHelper != null) {
				// Posts the query to the main looper. The result reaches mGotInventoryListener,
				// whose branch depends on _isReadyConsume.
				Handler handle = new Handler(Looper.getMainLooper());
				handle.post(new Runnable() {
					@Override
					public void run() {
						try {
							googlePlayHelper
								.queryInventoryAsync(mGotInventoryListener);
						} catch (IabHelper.IabAsyncInProgressException e) {

							e.printStackTrace();
						}
					}
				});
			
		} else {
			return;
		}
	}
	
	/**
	 * If _inventory is still null, nothing happens and no callback is sent.
	 */
	public void googlePlayConsumeRequest(final String productID) {

		if(googlePlayHelper==null){
			MyLog.e(GoogleTag , "googlePlayConsumeRequest googlePlayHelper==null");
		}
		else if (_inventory != null) {
			// Example: consuming "gem" when it is not cached sets the flag and queries. If the new
			// inventory has it, the listener calls this method again, which takes the else branch;
			// if not, ConsumeCallback gets code -1.
			if (!_inventory.hasPurchase(productID)) {
				_isReadyConsume = true;
				_isReadyConsumeSku= productID;
				googlePlayGetOwnPurchaseQuery();
			}
			else
			{
				// Fetched before posting, so the runnable consumes the purchase found at request
				// time.
				final Purchase purchase = _inventory.getPurchase(productID);
				Handler handle = new Handler(Looper.getMainLooper());
				handle.post(new Runnable() {

					@Override
					public void run() {
						try {
							googlePlayHelper.consumeAsync(purchase,
									mConsumeFinishedListener);
						} catch (IabHelper.IabAsyncInProgressException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	/**
	 * Builds the failure payload as a string; a JSON error yields "{}".
	 */
	protected String googleFailedResponseToJSON(int i_result, String i_msg) {
		JSONObject jsonobj = new JSONObject();
		String json;
		try {

			jsonobj.put("pay_type", "GooglePlay");
			jsonobj.put("code", i_result);
			jsonobj.put("msg", i_msg);
			json = jsonobj.toString();
		} catch (JSONException e) {
			MyLog.e(GoogleTag, "error encoding JSON: " + e.getMessage());
			json = "{}";
		}
		return json;
	}
	protected JSONObject CreateGoogleIabResultJson(IabResult i_result) {
		JSONObject jsonobj;
		try {
			jsonobj = new JSONObject();
			jsonobj.put("pay_type", "GooglePlay");
			jsonobj.put("code", i_result.getResponse());
			jsonobj.put("msg", i_result.getMessage());
		} catch (JSONException e) {
			MyLog.e(GoogleTag, "error encoding JSON: " + e.getMessage());
			jsonobj = new JSONObject();
		}
		return jsonobj;
	}
	/**
	 * Payload for Unity's CheckPurchase: the signature and the unmodified signed purchase JSON,
	 * plus the app package name.
	 */
	protected JSONObject CreateGooglePurchaseCheckJson(Purchase i_purchase) {
		JSONObject jsonobj;
		try {
			String signed_data = i_purchase.getOriginalJson();
			jsonobj = new JSONObject();
			jsonobj.put("signature", i_purchase.getSignature());
			jsonobj.put("signed_data", signed_data);
			jsonobj.put("bundle_id", UnityPlayer.currentActivity.getPackageName());
		} catch (JSONException e) {
			MyLog.e(GoogleTag, "error encoding JSON: " + e.getMessage());
			jsonobj = new JSONObject();
		}
		return jsonobj;
	}
	/**
	 * Lists only owned SKUs from googlePlayIapList; owned purchases of other SKUs are left out. If
	 * signed_data fails to parse as JSON, the whole result falls back to an empty object.
	 */
	protected JSONObject CreateGoogleHavePurchasedResultJson(
			Inventory i_inventory) {
		JSONObject jsonobj;
		try {
			JSONArray haveIaps = new JSONArray();

			for (int j = 0; j < googlePlayIapList.length(); j++) {
				String sku_tmp = googlePlayIapList.getString(j);
				if (i_inventory.hasPurchase(sku_tmp)) {

					String signed_data = i_inventory.getPurchase(sku_tmp)
							.getOriginalJson();
					JSONObject jsonodj_tmp = new JSONObject();
					jsonodj_tmp.put("sku", sku_tmp);
					jsonodj_tmp.put("signature", i_inventory
							.getPurchase(sku_tmp).getSignature());
					jsonodj_tmp.put("signed_data", signed_data);
					jsonodj_tmp.put("signedjsonobj", new JSONObject(
							signed_data));
					haveIaps.put(jsonodj_tmp);
				}
			}
			jsonobj = new JSONObject();
			jsonobj.put("havepurchased", haveIaps);
		} catch (JSONException e) {
			MyLog.e(GoogleTag, "error encoding JSON: " + e.getMessage());
			jsonobj = new JSONObject();
		}
		return jsonobj;
	}
	protected JSONObject CreateGoogleConsumeResultJson(IabResult i_result,
			Purchase i_purchase) {
		JSONObject jsonobj;
		try {
			jsonobj = new JSONObject();
			jsonobj.put("code", i_result.getResponse());
			jsonobj.put("msg", i_result.getMessage());
			jsonobj.put("sku", i_purchase.getSku());
		} catch (JSONException e) {
			MyLog.e(GoogleTag, "error encoding JSON: " + e.getMessage());
			jsonobj = new JSONObject();
		}
		return jsonobj;
	}
	
	/**
	 * The "sku" field takes the third argument; the one caller passes the SKU.
	 */
	protected JSONObject CreateGoogleConsumeFailedJson(int i_result,
			String i_msg, String purchaseToken)
	{
		JSONObject jsonobj;
		try {
			jsonobj = new JSONObject();
			jsonobj.put("code", i_result);
			jsonobj.put("msg", i_msg);
			jsonobj.put("sku", purchaseToken);
		} catch (JSONException e) {
			MyLog.e(GoogleTag, "error encoding JSON: " + e.getMessage());
			jsonobj = new JSONObject();
		}
		return jsonobj;
	}
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			// In test mode the signature check result is only logged, and the purchase is sent to
			// CheckPurchase either way.
			if (googlePlayHelper != null && !result.isFailure()) {
				if(_isTestMode)
				{
					String base64EncodePublicKey = purchase.getOriginalJson();
					String data = purchase.getSignature();
					MyLog.v(GoogleTag, Boolean.toString(keyVerify?Security.verifyPurchase(_googlePublicKey, base64EncodePublicKey, data):true));
				}
				String jsonData = CreateGooglePurchaseCheckJson(purchase)
						.toString();
				UnityPlayer.UnitySendMessage("ArkObject", "CheckPurchase",
						jsonData);
			} 
			else
			{
				String jsonData = googleFailedResponseToJSON(
						result.getResponse(), result.getMessage());
				UnityPlayer.UnitySendMessage("ArkObject",
						"PurchaseRequestFailed", jsonData);
			}
		}
	};

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {

			// A failed query sends nothing to Unity and leaves any pending consume flag set.
			if(!result.isFailure()){

				_inventory = inventory;

				if (_isReadyConsume) {
					
					if (_inventory
							.hasPurchase(_isReadyConsumeSku)) {
						// The flag stays set here and is cleared by mConsumeFinishedListener.
						googlePlayConsumeRequest(_isReadyConsumeSku);
					}
					else
					{
						String missingSku = _isReadyConsumeSku;
						_isReadyConsume = false;

						_isReadyConsumeSku = null;
						String jsonData = CreateGoogleConsumeFailedJson(-1, "Didn't find the sku in the list which have been purchased.",missingSku).toString();
						UnityPlayer.UnitySendMessage(
								"ArkObject", "ConsumeCallback", jsonData);
					}
				} else {

					try {
						String jsonData = CreateGoogleHavePurchasedResultJson(
								inventory).toString();
						UnityPlayer.UnitySendMessage(
								"ArkObject", "GetOwnPurchaseCallback", jsonData);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
		    // Clears the pending state whether the consume succeeded or not.
		    if(_isReadyConsume){
		    	_isReadyConsume = false;
		    	_isReadyConsumeSku=null;
		    }
			if (result.isSuccess()) {
				// Removing the SKU from the cache means a later consume of it queries again rather
				// than reusing this purchase.
				_inventory.erasePurchase(purchase.getSku());
				if(_isTestMode)
					MyLog.v(GoogleTag, purchase.getSku() + "consume success!");
			} else {
				if(_isTestMode)
					MyLog.v(GoogleTag, purchase.getSku() + "consume fail! "
							+ result.getMessage());
			}
			String jsonData = CreateGoogleConsumeResultJson(result, purchase)
					.toString();
			UnityPlayer.UnitySendMessage(
					"ArkObject", "ConsumeCallback", jsonData);
		}
	};

	/**
	 * Requests details for every configured SKU, with no extra subscription SKUs. Any exception,
	 * including a busy helper, is only logged and Unity gets no callback.
	 */
	public void GetSkuDetail(){
		if(googlePlayHelper==null) {
			MyLog.e(GoogleTag, "GetSkuDetail failed: please initial first");
			return;
		}else {
			try {
				List<String> skuList = new ArrayList<String> ();
				for(int i=0; i<googlePlayIapList.length(); i++) {
					skuList.add(googlePlayIapList.get(i).toString());
				}
				googlePlayHelper.queryInventoryAsync(true, skuList, new ArrayList<String>(), new GetSkuDetailCallback());
				return;
			}catch (Exception e){
				MyLog.e(GoogleTag, "GetSkuDetail fail: " +  e.toString());
				return;
			}
		}
	}

	class GetSkuDetailCallback implements IabHelper.QueryInventoryFinishedListener {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {

			// A failed query sends an empty string. Otherwise each configured SKU is a key, and
			// SKUs without details map to {}.
			String resp = "";
			if(result.isFailure()){
				UnityPlayer.UnitySendMessage("ArkObject", "GetSkuDetailCallback", resp);
				return;
			}
			JSONObject jsonRet = new JSONObject();
			try {
				for(int i=0; i<googlePlayIapList.length(); i++) {
					String theSku = googlePlayIapList.get(i).toString();
					if (inv.hasDetails(theSku)) {
						jsonRet.put(theSku, inv.getSkuDetails(theSku).getJson());
					} else {
						jsonRet.put(theSku, new JSONObject());
					}
				}
				resp = jsonRet.toString();
			} catch(Exception e){
				MyLog.e(GoogleTag, "GetSkuDetailCallback error: " + e.toString());
				resp = "";
			}
			UnityPlayer.UnitySendMessage("ArkObject", "GetSkuDetailCallback", resp);
		}
	}

}
