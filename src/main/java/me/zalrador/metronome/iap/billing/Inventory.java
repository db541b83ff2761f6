/*
 * Holds SKU details and purchases in two maps keyed by SKU. They are filled through the
 * package-private add methods and read back by SKU, and adding a second entry for the same SKU
 * replaces the first.
 */
package me.zalrador.metronome.iap.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    Map<String, Purchase> purchaseMap = new HashMap<>();

    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetailsMap.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails d) {
        skuDetailsMap.put(d.getSku(), d);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    /**
     * Scans only purchases, not details, and returns a fresh list. Its order follows HashMap
     * iteration, so callers must not rely on it.
     */
    List<String> getSkusByType(String type) {
        List<String> result = new ArrayList<>();
        for (Purchase p : purchaseMap.values()) {
            if (p.getItemType().equals(type)) {
                result.add(p.getSku());
            }
        }
        return result;
    }
}
