package org.cocos2dx.cywx.jizhan.googleplay.jp;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned, not yet consumed purchases, by SKU.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}

	public void erasePurchase(String sku) {
		mPurchaseMap.remove(sku);
	}

	// True when any purchase is held
	public boolean hasAnyPurchase() {
		return !mPurchaseMap.isEmpty();
	}
}
