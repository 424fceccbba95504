/*
 * Filled only by IabHelper; getPurchase gives null for unowned or unverified SKUs.
 */
package ru.dalnoto.humanbody.util;

import java.util.HashMap;
import java.util.Map;

/** The verified purchases that the user owns, by SKU. */
public class Inventory {
	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
