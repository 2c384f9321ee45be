package com.jalrorel.sdk.bazaar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the SKU details that a query of Bazaar's billing service found.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /** @return the details of sku, or null if the query did not find it */
    public SkuDetails getSkuDetails( String sku ) { return skuDetails.get( sku ); }

    public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>( purchases.values() ); }

    void addSkuDetails( SkuDetails details ) { skuDetails.put( details.getSku(), details ); }

    void addPurchase( Purchase purchase ) { purchases.put( purchase.getSku(), purchase ); }
}
