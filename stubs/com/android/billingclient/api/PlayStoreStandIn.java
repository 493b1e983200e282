// Part of the Google Play Billing stand-in (not a library class): the store behind the stand-in
// BillingClient. It sells the products of catalogue.json (beside this file), keeps the purchases this
// install owns, and keeps a launched purchase flow pending: nobody pays here, so a purchase exists only
// when a test calls completePendingPurchase(). Purchase tokens are signed for the stand-in backend's
// verification (stubserver.StandInTokens).
package com.android.billingclient.api;

import stubserver.StandInTokens;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayStoreStandIn {

    private static final class Owned {
        final String productType;
        JSONObject json;

        Owned(String productType, JSONObject json) {
            this.productType = productType;
            this.json = json;
        }
    }

    private static final class Flow {
        final BillingClient client;
        final ProductDetails details;
        final String packageName;

        Flow(BillingClient client, ProductDetails details, String packageName) {
            this.client = client;
            this.details = details;
            this.packageName = packageName;
        }
    }

    private static JSONArray catalogue;
    private static final Map<String, Owned> owned = new LinkedHashMap<>();
    private static Flow pendingFlow;
    private static final SecureRandom random = new SecureRandom();

    private PlayStoreStandIn() {
    }

    /**
     * Pays the purchase flow the app launched last: the store then owns the purchase, unacknowledged,
     * and the app's PurchasesUpdatedListener receives it on the main thread.
     * Returns null when no flow is pending.
     */
    public static synchronized Purchase completePendingPurchase() {
        final Flow flow = pendingFlow;
        if (flow == null) {
            return null;
        }
        pendingFlow = null;
        try {
            String productId = flow.details.getProductId();
            String orderId = String.format("GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                    random.nextInt(10000), random.nextInt(10000), random.nextInt(100000));
            JSONObject json = new JSONObject();
            json.put("orderId", orderId);
            json.put("packageName", flow.packageName);
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", StandInTokens.purchaseToken(productId));
            json.put("quantity", 1);
            // A purchase left unacknowledged stays owned here indefinitely; Google Play refunds
            // and revokes one not acknowledged within three days.
            json.put("acknowledged", false);
            owned.put(json.getString("purchaseToken"), new Owned(flow.details.getProductType(), json));
            final Purchase purchase = new Purchase(json.toString());
            final List<Purchase> purchases = Collections.singletonList(purchase);
            BillingClient.post(() -> flow.client.purchasesUpdatedListener.onPurchasesUpdated(
                    BillingClient.result(BillingClient.BillingResponseCode.OK, ""), purchases));
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets every purchase and pending flow (a fresh install). */
    public static synchronized void reset() {
        owned.clear();
        pendingFlow = null;
    }

    static synchronized void openFlow(BillingClient client, ProductDetails details, String packageName) {
        pendingFlow = new Flow(client, details, packageName);
    }

    static synchronized ProductDetails findProduct(String productId, String productType) {
        try {
            JSONArray products = catalogue();
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (product.getString("productId").equals(productId) && product.getString("type").equals(productType)) {
                    return new ProductDetails(product);
                }
            }
            return null;
        } catch (JSONException e) {
            throw new IllegalStateException("catalogue.json", e);
        }
    }

    static synchronized boolean owns(String productId, String productType) {
        for (Owned item : owned.values()) {
            if (item.productType.equals(productType) && productId.equals(item.json.optString("productId"))) {
                return true;
            }
        }
        return false;
    }

    static synchronized boolean consume(String purchaseToken) {
        Owned item = owned.get(purchaseToken);
        if (item == null || !BillingClient.ProductType.INAPP.equals(item.productType)) {
            return false;
        }
        owned.remove(purchaseToken);
        return true;
    }

    static synchronized boolean acknowledge(String purchaseToken) {
        Owned item = owned.get(purchaseToken);
        if (item == null) {
            return false;
        }
        try {
            item.json = new JSONObject(item.json.toString()).put("acknowledged", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    static synchronized List<Purchase> ownedPurchases(String productType) {
        List<Purchase> purchases = new ArrayList<>();
        try {
            for (Owned item : owned.values()) {
                if (item.productType.equals(productType)) {
                    purchases.add(new Purchase(item.json.toString()));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return purchases;
    }

    private static JSONArray catalogue() throws JSONException {
        if (catalogue == null) {
            try (InputStream in = PlayStoreStandIn.class.getResourceAsStream("catalogue.json")) {
                if (in == null) {
                    throw new IllegalStateException("catalogue.json is missing beside PlayStoreStandIn");
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                catalogue = new JSONObject(out.toString("UTF-8")).getJSONArray("products");
            } catch (IOException e) {
                throw new IllegalStateException("catalogue.json", e);
            }
        }
        return catalogue;
    }
}
