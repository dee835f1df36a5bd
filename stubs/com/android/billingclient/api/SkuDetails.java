// Stand-in for Google Play Billing 3's SkuDetails (not served): a product with stand-in texts.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getTitle() { return sku; }

    public String getDescription() { return sku; }

    public String getPrice() { return ""; }

    public String getType() { return type; }
}
