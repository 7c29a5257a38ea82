package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for Google Play's billing service, which can't run here. It answers unpaid: billing is
 * supported, nothing is owned, a purchase ends as cancelled by the user (1) and a consume as not owned (8).
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {
	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 1);
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8;
	}
}
