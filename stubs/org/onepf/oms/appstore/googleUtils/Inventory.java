// Stand-in for OpenIAB's Inventory (org.onepf.oms.appstore.googleUtils): the owned purchases and the products' details.
package org.onepf.oms.appstore.googleUtils;

import java.util.List;
import java.util.Map;

public class Inventory {
	private final List<Purchase> purchases;
	private final Map<String, SkuDetails> skuDetails;

	public Inventory(List<Purchase> purchases, Map<String, SkuDetails> skuDetails) {
		this.purchases = purchases;
		this.skuDetails = skuDetails;
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return purchases;
	}
}
