// Stand-in for a product of SFR's in-app payment SDK (fr.pixtel.pxinapp), as com.jalrorel.sdk.sfrjeux.SFRJeuxIAP reads it.
package fr.pixtel.pxinapp;

public final class PXInappProduct {
	public final int id;
	public final String priceString;
	public final String descriptionString;

	public PXInappProduct(int id, String priceString, String descriptionString) {
		this.id = id;
		this.priceString = priceString;
		this.descriptionString = descriptionString;
	}
}
