/*
 * Holds fixed lists of one-time and subscription product ids and returns one of them for a billing
 * type.
 */
package app.billing;

import java.util.List;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;

// Product ids for one-time purchases and subscriptions.
public final class SkuCatalog {
    private SkuCatalog() {
    }

    public static final SkuCatalog INSTANCE = new SkuCatalog();

    public static final int MAX_SKU_COUNT = 8;

    /**
     * One-time product ids.
     */
    private static final String[] IN_APP_SKUS = {
            "v2_smart_1y",
            "v2_pro_1y",
            "v2_pro_1y_std",
            "v2_smart_1y_std"
    };


    /*
     Subscription product ids.
     */
    private static final String[] SUBSCRIPTION_SKUS = {"v2_sub_smart_monthly",
            "v2_sub_smart_yearly",
            "v2_sub_pro_monthly",
            "v2_sub_pro_yearly",
            "v2_sub_smart_monthly_1",
            "v2_sub_smart_yearly_1",
            "v2_sub_pro_monthly_1",
            "v2_sub_pro_yearly_1",

            "v2_sub_smart_monthly_std",
            "v2_sub_smart_yearly_std",
            "v2_sub_pro_monthly_std",
            "v2_sub_pro_yearly_std",
    };


    /**
     * The comparison is by reference, so only the identical "inapp" string instance selects the
     * one-time ids. Any other value, even an equal but distinct string, returns the subscription
     * ids.
     */
    public final List<String> getSkusForBillingType(final String billingType) {
        Intrinsics.checkNotNullParameter(billingType, "billingType");
        // need the same string object for billing type
        return (List) (billingType == "inapp"
                ? ArraysKt.asList(IN_APP_SKUS)
                : ArraysKt.asList(SUBSCRIPTION_SKUS));
    }



    /**
     * Returns the backing array itself, so writes by a caller change the list that onValid checks.
     */
    public final String[] getSubscriptionSkus() {
        return SUBSCRIPTION_SKUS;
    }
}
