// Stand-in for Amazon IAP v2's Receipt: one paid purchase; cancelled when it has a cancel date.
package com.amazon.device.iap.model;

import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class Receipt {
	private final String receiptId;
	private final String sku;
	private final ProductType productType;
	private final Date purchaseDate;
	private final Date cancelDate;

	public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate, Date cancelDate) {
		this.receiptId = receiptId;
		this.sku = sku;
		this.productType = productType;
		this.purchaseDate = purchaseDate;
		this.cancelDate = cancelDate;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public String getSku() {
		return sku;
	}

	public ProductType getProductType() {
		return productType;
	}

	public Date getPurchaseDate() {
		return purchaseDate;
	}

	public Date getCancelDate() {
		return cancelDate;
	}

	public boolean isCanceled() {
		return cancelDate != null;
	}

	/**
	 * This JSON gives only the id, SKU, type and a canceled flag, while Amazon's receipt JSON also
	 * carries the purchase and cancel dates.
	 */
	public JSONObject toJSON() {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("receiptId", receiptId);
		m.put("sku", sku);
		m.put("productType", productType.name());
		m.put("canceled", isCanceled());
		return new JSONObject(m);
	}
}
