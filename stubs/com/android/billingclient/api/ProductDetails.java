// Stand-in for Google Play Billing Library 8 (com.android.billingclient:billing): ProductDetails, built
// from one entry of the stand-in store's catalogue (catalogue.json beside this file).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final List<OneTimePurchaseOfferDetails> oneTimeOffers = new ArrayList<>();
    private final List<SubscriptionOfferDetails> subscriptionOffers = new ArrayList<>();

    ProductDetails(JSONObject json) throws JSONException {
        productId = json.getString("productId");
        productType = json.getString("type");
        title = json.getString("title");
        JSONArray offers = json.getJSONArray("offers");
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            // Offer tokens here are built from the product id and base plan id ("onetime" if none
            // is set); Play's offer tokens are opaque strings.
            String offerToken = productId + ":" + offer.optString("basePlanId", "onetime");
            if (BillingClient.ProductType.SUBS.equals(productType)) {
                subscriptionOffers.add(new SubscriptionOfferDetails(offerToken, new PricingPhase(offer)));
            } else {
                oneTimeOffers.add(new OneTimePurchaseOfferDetails(offerToken, offer));
            }
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    /** Null for subscriptions, as in the library. */
    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return oneTimeOffers.isEmpty() ? null : oneTimeOffers;
    }

    /** Null for one-time products, as in the library. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers.isEmpty() ? null : subscriptionOffers;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId='" + productId + "', productType='" + productType + "'}";
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String offerToken;
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(String offerToken, JSONObject offer) throws JSONException {
            this.offerToken = offerToken;
            this.formattedPrice = offer.getString("formattedPrice");
            this.priceAmountMicros = offer.getLong("priceAmountMicros");
            this.priceCurrencyCode = offer.getString("priceCurrencyCode");
        }

        public String getOfferToken() {
            return offerToken;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        /**
         * Each offer gets exactly one pricing phase here, while the library's offers can list
         * several, such as a trial before the recurring price.
         */
        SubscriptionOfferDetails(String offerToken, PricingPhase phase) {
            this.offerToken = offerToken;
            List<PricingPhase> list = new ArrayList<>();
            list.add(phase);
            this.pricingPhases = new PricingPhases(list);
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String billingPeriod;
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        PricingPhase(JSONObject offer) throws JSONException {
            this.billingPeriod = offer.getString("billingPeriod");
            this.formattedPrice = offer.getString("formattedPrice");
            this.priceAmountMicros = offer.getLong("priceAmountMicros");
            this.priceCurrencyCode = offer.getString("priceCurrencyCode");
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}
