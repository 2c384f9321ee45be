// Stand-in for OpenIAB's SkuManager (org.onepf.oms): the stand-in store sells under the game's own SKUs, so a mapping
// changes nothing.
package org.onepf.oms;

public class SkuManager {
	private static final SkuManager instance = new SkuManager();

	public static SkuManager getInstance() {
		return instance;
	}

	public SkuManager mapSku(String sku, String storeName, String storeSku) {
		return this;
	}
}
