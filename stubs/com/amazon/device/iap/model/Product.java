// Stand-in for Amazon IAP v2's Product: one catalogue item.
package com.amazon.device.iap.model;

public final class Product {
	private final String price;
	private final String title;
	private final String description;

	public Product(String price, String title, String description) {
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
