// Stand-in for OpenIAB's SkuDetails (org.onepf.oms.appstore.googleUtils): a product as the store describes it.
package org.onepf.oms.appstore.googleUtils;

public class SkuDetails {
	private final String price;
	private final String title;
	private final String description;

	public SkuDetails(String price, String title, String description) {
		this.price = price;
		this.title = title;
		this.description = description;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
