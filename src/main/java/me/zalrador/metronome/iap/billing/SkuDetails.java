package me.zalrador.metronome.iap.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of a SKU as the billing service reports them; only the SKU is read.
 */
public class SkuDetails {
    String sku;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        sku = new JSONObject(jsonSkuDetails).getString("productId");
    }

    public String getSku() {
        return sku;
    }
}
