package org.cocos2dx.cywx.jizhan.googleplay.jp;

import android.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge between the game activity and Google Play in-app billing; onCreate must run before
 * any other static method, since they all read mHelper, instance and sdkinstance.
 */
public class SdkGoogleplay {
	// Debug tag, for logging
	private static final String TAG = "google play";

	static final String SKU_GAS = "gas";
	static final String SKU_PREMIUM = "premium";
	static final int TANK_MAX = 4;

	// The helper object
	public static IabHelper mHelper;

	// Set once in-app billing setup has succeeded
	private static boolean mSetupDone = false;

	private static GameActivity instance = null;
	private static SdkGoogleplay sdkinstance =null;
    private static String base64EncodedPublicKey="YOUR_BASE64_ENCODED_PUBLIC_KEY";

	// 料金管理の内部オブジェクト
	private static IInAppBillingService mService=null;

	// (arbitrary) request code for the purchase flow
	private static int RC_REQUEST = 10001;

	int mTank;

	protected static final String RESPONSE_TYPE_CODE = "code";
	private static  boolean mIsPremium = false;

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
				// Dropping the SKU after a successful consume clears the hasPurchase check in
				// doSdkPay, so the item can be bought again.
				mHelper.allinv.erasePurchase(purchase.getSku());
                Log.d(TAG, "\u6d88\u8d39\u6210\u529f");

            }
            else {
                Log.d(TAG, "\u6d88\u8d39\u5931\u8d25");
            }
		}
	};
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}
			Log.d(TAG, "Query inventory was successful.");
            // The queried inventory replaces allinv only when hasAnyPurchase() is false; otherwise
            // the empty Inventory created in onCreate stays.
            if (!inventory.hasAnyPurchase())
            mHelper.allinv = inventory;
		}
	};
	// Called when a purchase flow finishes
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, final Purchase purchase)
		{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				complain("\u8cfc\u5165\u306b\u5931\u6557\u3057\u307e\u3057\u305f");
				return;
			}
            Log.d(TAG,"OnIabPurchaseFinishedListener0");
            GameActivity.sendJPsdkData("recharge",purchase.getSku());
            Log.d(TAG,"OnIabPurchaseFinishedListener1");

            Log.d(TAG,"GoogleConversionTrackingSdk00");
            Log.d(TAG,"GoogleConversionTrackingSdk11");

			Log.d(TAG, "Purchase successful.");
			Log.d(TAG, purchase.getOriginalJson());
			Log.d(TAG, purchase.getSignature());
            Log.d(TAG,"OnIabPurchaseFinishedListener2");

			// Toast needs the UI thread, so the JSON build and the native callback run there too.
			instance.runOnUiThread(new Runnable() {
				public void run() {
					JSONArray payjsonarray=new JSONArray();
					JSONObject payjson=new JSONObject();
					JSONObject dataobjson=new JSONObject();
					try{
                        Log.d(TAG,"OnIabPurchaseFinishedListener3");
						// Each put has its own try, so one failure still leaves the other field
						// and the outer JSON in place.
						dataobjson.put("purchaseData",purchase.getOriginalJson());
					}catch (JSONException e){
						e.printStackTrace();
					}
					try{
                        Log.d(TAG,"OnIabPurchaseFinishedListener4");
						dataobjson.put("signature",purchase.getSignature());
					}catch (JSONException e){
						e.printStackTrace();
					}
					payjsonarray.put(dataobjson);
					try{
                        Log.d(TAG,"OnIabPurchaseFinishedListener5");
						payjson.put("data",payjsonarray);
					}catch (JSONException e){
						e.printStackTrace();
					}
                    Log.d(TAG,"OnIabPurchaseFinishedListener6");
					// Shape passed to native code: {"data":[{"purchaseData":...,
					// "signature":...}]}.
					SdkGoogleplay.mHelper.buyPurchaseJson=payjson.toString();
					Log.d(TAG,SdkGoogleplay.mHelper.buyPurchaseJson);
					// Recording the purchase makes doSdkPay refuse the same SKU and lets
					// doRecharge find it to consume once the server confirms.
					SdkGoogleplay.mHelper.allinv.addPurchase(purchase);
					Toast.makeText(instance, "\u53cd\u6620\u3059\u308b\u307e\u3067\uff11\u5206\u3050\u3089\u3044\u304b\u304b\u308b\u5834\u5408\u304c\u3042\u308a\u307e\u3059", Toast.LENGTH_SHORT).show();
					SdkGoogleplay.GoodsJsoncallback(SdkGoogleplay.mHelper.buyPurchaseJson);
                    Log.d(TAG,"OnIabPurchaseFinishedListener7");
				}
			});

		}
	};

	/**
	 * Listeners are instance fields, so sdkinstance must exist before startSetup can use
	 * mGotInventoryListener.
	 */
	public static SdkGoogleplay onCreate(GameActivity gameinstance){
		sdkinstance = new SdkGoogleplay();
		instance = gameinstance;

		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(instance, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);

		//onCreate的时候也进行初始化已购
		mHelper.allinv = new Inventory();

		/* base64EncodedPublicKey should be YOUR APPLICATION'S PUBLIC KEY
		 * (that you got from the Google Play developer console). This is not your
		 * developer public key, it's the *app-specific* public key.
		 *
		 * Instead of just storing the entire literal string here embedded in the
		 * program,  construct the key at runtime from pieces or
		 * use bit manipulation (for example, XOR with some other string) to hide
		 * the actual key.  The key itself is not secret information, but we don't
		 * want to make it easy for an attacker to replace the public key with one
		 * of their own and then fake messages from the server.
		 */

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				// On failure mSetupDone stays false, so later pay and recharge calls
				// show this same dialog instead of calling the helper.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(TAG, "Problem setting up in-app billing: " + result);
					showMessage("Topics", "Google Play \u521d\u671f\u5316\u5931\u6557\u3067\u3059\u3001\u652f\u6255\u3046\u3053\u3068\u304c\u3067\u304d\u307e\u305b\u3093\u3002\u3042\u306a\u305f\u306e\u643a\u5e2f\u307e\u305f\u306f\u306f\u6240\u5728\u5730\u533a\u304cGoogle Play\u3092\u30b5\u30dd\u30fc\u30c8\u3059\u308b\u304b\u3069\u3046\u304b\u78ba\u8a8d\u307e\u305f\u306f" +
							"\u30b2\u30fc\u30e0\u304c\u518d\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				mSetupDone = true;
				Log.d(TAG, "Setup successful. Querying inventory.");
				// Inventory is queried only after setup succeeds.
				mHelper.queryInventoryAsync(sdkinstance.mGotInventoryListener);
			}
		});

		return sdkinstance;
	}

	private static void showMessage(String title, String message) {
		new AlertDialog.Builder(instance).setTitle(title).setMessage(message).setPositiveButton("\u9589\u3058\u308b", null)
				.show();
	}

	public void complain(String message) {
		Log.e(TAG, "**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}
	/**
	 * Posts to the UI thread because billing listeners may call complain from another thread.
	 */
	void alert(String message) {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
			}

		});
	}

	// Starts a purchase unless setup failed or the item is still unconsumed
	public static void doSdkPay(final String productid , String extraData ) {
        // This flag is only set once setup succeeds; it works as the setup-done gate.
        if (!mSetupDone) {
            showMessage("Topics", "Google Play \u521d\u671f\u5316\u5931\u6557\u3067\u3059\u3001\u652f\u6255\u3046\u3053\u3068\u304c\u3067\u304d\u307e\u305b\u3093\u3002\u3042\u306a\u305f\u306e\u643a\u5e2f\u307e\u305f\u306f\u306f\u6240\u5728\u5730\u533a\u304cGoogle Play\u3092\u30b5\u30dd\u30fc\u30c8\u3059\u308b\u304b\u3069\u3046\u304b\u78ba\u8a8d\u307e\u305f\u306f" +
                    "\u30b2\u30fc\u30e0\u304c\u518d\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
        }else {

            // An owned but unconsumed purchase of the same SKU blocks a new purchase flow.
            if (mHelper.allinv.hasPurchase(productid)) {

                instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(instance, "\u5f53\u8a72\u5546\u54c1\u306f\u307e\u3060\u6d88\u8017\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002\u307e\u305f\u5f8c\u3067\u8cfc\u5165\u3057\u3066\u304f\u3060\u3055\u3044", Toast.LENGTH_SHORT).show();
                    }

                });

            } else {
                mHelper.launchPurchaseFlow(instance, productid, RC_REQUEST,
                        sdkinstance.mPurchaseFinishedListener, extraData);
            }
        }

	}


	//check pay goodlist
	public static String getGoodsMsgJson(){
		// Returns the helper's field as is, with no setup check.
		return mHelper.ownedPurchaseJson;
	}

	//pay check
	public static void doRecharge(String resultjson) throws JSONException{
		// Expects {"payresultlist":[{"result":int,"productId":string},...]}; a missing key makes
		// the JSON getters throw JSONException to the caller.
		Log.e(TAG, "****\u8fd4\u56de: " +resultjson);
        if (!mSetupDone) {
            showMessage("Topics", "Google Play \u521d\u671f\u5316\u5931\u6557\u3067\u3059\u3001\u652f\u6255\u3046\u3053\u3068\u304c\u3067\u304d\u307e\u305b\u3093\u3002\u3042\u306a\u305f\u306e\u643a\u5e2f\u307e\u305f\u306f\u306f\u6240\u5728\u5730\u533a\u304cGoogle Play\u3092\u30b5\u30dd\u30fc\u30c8\u3059\u308b\u304b\u3069\u3046\u304b\u78ba\u8a8d\u307e\u305f\u306f" +
                    "\u30b2\u30fc\u30e0\u304c\u518d\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
        }else {

				//解析json
				JSONObject payresultjson = new JSONObject(resultjson);
				JSONArray dataarray = payresultjson.getJSONArray("payresultlist");
				for (int i=0; i<dataarray.length(); i++) {
					JSONObject good = dataarray.getJSONObject(i);
					final int result = good.getInt("result");
					final String sku = good.getString("productId");

					//服务器验证通过，消耗订单
					if (result == 1 && mHelper.allinv.hasPurchase(sku)) {
						instance.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Purchase purchase = mHelper.allinv.getPurchase(sku);
                                // Clears the helper's in-progress async marker so consumeAsync can
                                // start even if an earlier operation left it set.
                                mHelper.flagEndAsync();
								mHelper.consumeAsync(purchase, sdkinstance.mConsumeFinishedListener);
							}
						});
					}
				}

        }
	}


	public static native void paycallback();

	// Passes the purchase data JSON to native code
	public static native void GoodsJsoncallback(String goodsjson);
}
