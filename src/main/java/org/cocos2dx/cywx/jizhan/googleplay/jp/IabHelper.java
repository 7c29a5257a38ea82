package org.cocos2dx.cywx.jizhan.googleplay.jp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Google Play in-app billing (API 3): setup, owned-items query, purchase flow and consuming; listeners run
 * on the main thread. The game's server checks purchaseData and signature, so no check is made here.
 */
public class IabHelper {
	static final String INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	// The helper's own code for a failure Play gave no code for
	static final int IABHELPER_ERROR = -1000;

	// Unconsumed purchases; the last bought and the owned ones as {"data":[...]} for the server
	public Inventory allinv;
	public String buyPurchaseJson = "";
	public String ownedPurchaseJson = "";

	boolean mDebugLog = false;
	Context mContext;
	IInAppBillingService mService;
	Handler mMainHandler = new Handler(Looper.getMainLooper());
	// The operation in progress, null when none is
	String mAsyncOperation;
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	// base64PublicKey would check signatures, which the server does
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d("IabHelper", msg);
	}

	// Binds Play's billing service; the listener learns whether in-app billing is supported
	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(3, mContext.getPackageName(), INAPP);
				} catch (Exception e) {
					response = IABHELPER_ERROR;
				}
				listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(3, "Billing unavailable"));
		}
	}

	// Asks Play for the owned purchases off the main thread and fills ownedPurchaseJson
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		flagStartAsync("query inventory");
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				int response;
				try {
					Bundle owned = mService.getPurchases(3, mContext.getPackageName(), INAPP, null);
					response = owned.getInt(RESPONSE_CODE);
					if (response == 0) {
						ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						JSONArray list = new JSONArray();
						for (int i = 0; i < data.size(); i++) {
							inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
							list.put(new JSONObject().put("purchaseData", data.get(i)).put("signature", signatures.get(i)));
						}
						ownedPurchaseJson = new JSONObject().put("data", list).toString();
					}
				} catch (Exception e) {
					response = IABHELPER_ERROR;
				}
				final IabResult result = new IabResult(response, "Inventory query");
				finishOnMainThread(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	// Opens Play's purchase screen; its answer comes back through handleActivityResult
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		flagStartAsync("purchase");
		int response;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, INAPP, extraData);
			response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == 0) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			response = IABHELPER_ERROR;
		}
		flagEndAsync();
		listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
	}

	// Returns false when the result is not the purchase flow's
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (requestCode != mRequestCode || listener == null) return false;
		mPurchaseListener = null;
		flagEndAsync();
		Purchase purchase = null;
		int response = data == null ? IABHELPER_ERROR : data.getIntExtra(RESPONSE_CODE, 0);
		if (resultCode == Activity.RESULT_OK && response == 0) {
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				if (signature != null) purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), signature);
			} catch (Exception e) {
				logDebug("Bad purchase data: " + e);
			}
		}
		if (purchase == null && response == 0) response = IABHELPER_ERROR;
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase, result code " + resultCode), purchase);
		return true;
	}

	// Consumes the purchase off the main thread, so its SKU can be bought again
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				int response;
				try {
					response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
				} catch (Exception e) {
					response = IABHELPER_ERROR;
				}
				final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
				finishOnMainThread(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	// Ends the operation in progress and hands its result on, on the main thread
	void finishOnMainThread(final Runnable callback) {
		mMainHandler.post(new Runnable() {
			public void run() {
				flagEndAsync();
				callback.run();
			}
		});
	}

	void flagStartAsync(String operation) {
		if (mAsyncOperation != null) {
			throw new IllegalStateException("Can't start " + operation + ": " + mAsyncOperation + " is in progress");
		}
		mAsyncOperation = operation;
		logDebug("Starting " + operation);
	}

	public void flagEndAsync() {
		mAsyncOperation = null;
	}
}
