/*
 * Sends each unacknowledged Google Play purchase to a verification server, then consumes it and
 * logs analytics once the server accepts it. BillingListener takes billing client events. For each
 * new purchase it builds the request from stored user data and the purchase fields, starts an
 * IabVerifyTask and shows the loading state. PurchaseCallback receives the verdict: a valid
 * purchase is consumed through the activity's purchase handler, and every outcome it reaches ends
 * by clearing loading. The static currentActivity is set by the constructor and cleared by
 * clearReferences, and each step looks it up afresh, so each step acts on whatever activity is
 * current at that moment.
 */
package app.billing;

import iab.IabVerifyTask;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.core.AppPreferences;

import app.support.AppAnalytics;

import com.android.billingclient.api.Purchase;
import com.zenvavio.android.app.workspace.v2.V2Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.ArraysKt;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Connects the current V2Activity with Google Play billing and the purchase verification server.
 * The activity and the billing helper are kept in static fields.
 */
public final class BillingManager2 {


    /**
     * Static accessor that the nested classes use to reach the shared activity and preferences.
     */
    public static final BillingManager2.ActivityAccess Companion = new BillingManager2.ActivityAccess((DefaultConstructorMarker) null);


    /**
     * Only the activity is dropped, so later callbacks find null and skip their UI updates.
     * verifyPurchase must not run after this, because its not-null check on the activity throws.
     */
    public final void clearReferences() {
        currentActivity = null;
        listener = null;
    }

    public final BillingManager2.BillingListener getListener() {
        return listener;
    }

    public static final int SKU_LIMIT = 8;

    /**
     * Static, so it is shared by every instance; constructing a new manager replaces the activity
     * it holds.
     */
    private static V2Activity currentActivity;
    private BillingManager2.BillingListener listener;

    public static final V2Activity getCurrentActivity() {
        return currentActivity;
    }

    private static AppPreferences billingHelper;

    public static final AppPreferences getBillingHelper() {
        return billingHelper;
    }

    /**
     * Makes the given activity the shared current one, replacing any earlier one, and gives this
     * instance a fresh listener.
     */
    public BillingManager2(final V2Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        currentActivity = activity;
        this.listener = new BillingManager2.BillingListener();
    }

    static {
        // Fetched once when the class loads; every verification request then reads site, user,
        // email and price from this same object.
        AppPreferences instance = AppPreferences.getInstance();
        Intrinsics.checkNotNullExpressionValue(instance, "getInstance(...)");
        billingHelper = instance;
    }

    // Receives the verification server's answer for one purchase.
    public static
    final class PurchaseCallback implements IabVerifyTask.Listener {
        /**
         * The purchase being verified. Its products, order id and token drive both the logging and
         * the consumption.
         */
        private final Purchase purchase;
        /**
         * Captured when verification starts and used only as the analytics context; UI updates go
         * to the shared current activity instead.
         */
        private final Activity activity;

        /**
         * The server could not verify the purchase right now. It is not consumed here; the order
         * is logged and loading is cleared.
         */
        @Override
        public void onMaintenance() {
            List skus = this.purchase.getProducts();
            String orderId = this.purchase.getOrderId();
            this.logMessage("onServerMaintenance " + skus + ':' + orderId);
            V2Activity current = BillingManager2.Companion.getCurrentActivity();
            if (current != null) {
                current.setLoading(false);
            }

        }

        @Override
        public void onError(String errMsg) {
            List skus = this.purchase.getProducts();
            String orderId = this.purchase.getOrderId();
            this.logMessage("onSystemError " + errMsg + ' ' + skus + ':' + orderId);
            V2Activity current = BillingManager2.Companion.getCurrentActivity();
            if (current != null) {
                current.setLoading(false);
            }

        }

        /**
         * The server rejected the purchase, so it is left unconsumed and only loading is cleared.
         */
        @Override
        public void onInvalid() {
            List skus = this.purchase.getProducts();
            String orderId = this.purchase.getOrderId();
            this.logMessage("onServerResponseKo " + skus + ':' + orderId);
            V2Activity current = BillingManager2.Companion.getCurrentActivity();
            if (current != null) {
                current.setLoading(false);
            }

        }

        @Override
        public void onValid() {
            final List skus = this.purchase.getProducts();
            String orderId = this.purchase.getOrderId();
            this.logMessage("onServerResponseOk - can consume " + skus + ':' + orderId);
            // If there is no current activity or it is finishing, nothing happens at all: no
            // consumption, no analytics and loading is not cleared.
            if (BillingManager2.Companion.getCurrentActivity() != null) {
                Activity current = BillingManager2.Companion.getCurrentActivity();
                Intrinsics.checkNotNull(current);
                if (!current.isFinishing()) {
                    String[] subscriptionSkus = SkuCatalog.INSTANCE.getSubscriptionSkus();
                    // Only the first product id decides the path. For example, "v2_sub_pro_yearly"
                    // is in the subscription list, so the whole Purchase goes to consumePurchase;
                    // "v2_pro_1y" is not, so only its token goes to consumeToken.
                    boolean isSubscription = ArraysKt.contains(subscriptionSkus, (String) (this.purchase.getProducts().get(0)));
                    V2Activity v2Activity = BillingManager2.Companion.getCurrentActivity();
                    if (isSubscription) {
                        if (v2Activity != null) {
                            BillingManager purchaseHandler = v2Activity.getPurchaseEventHandler();
                            if (purchaseHandler != null) {
                                purchaseHandler.consumePurchase(this.purchase);
                            }
                        }
                    } else {
                        if (v2Activity != null) {
                            BillingManager purchaseHandler = v2Activity.getPurchaseEventHandler();
                            if (purchaseHandler != null) {
                                purchaseHandler.consumeToken(this.purchase.getPurchaseToken());
                            }
                        }
                    }

                    String paymentInfoJson = AppPreferences.getInstance().getPaymentInfoJson();
                    // The length check skips empty text and a bare "{}", which has length 2.
                    if (paymentInfoJson != null && paymentInfoJson.length() > 2) {
                        try {
                            Log.i("V2BillingCtrl", "Got a purchase: " + paymentInfoJson);
                            JSONObject paymentInfo = new JSONObject(paymentInfoJson);
                            // A missing price, currency or affiliation throws JSONException. That
                            // exception is only printed, so analytics is skipped but loading is
                            // still cleared below.
                            double price = paymentInfo.getDouble("price");
                            String currency = paymentInfo.getString("currency");
                            AppAnalytics.logServerUpgrade(this.activity, (String) skus.get(0), price, currency, this.purchase.getOrderId(), paymentInfo.getString("affiliation"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    V2Activity loadingActivity = BillingManager2.Companion.getCurrentActivity();
                    if (loadingActivity != null) {
                        loadingActivity.setLoading(false);
                    }

                }
            }
        }

        private void logMessage(String msg) {
            Log.i("V2BillCtlIabCb", msg);
        }

        public PurchaseCallback(Purchase ppurchase, Activity activity) {
            Intrinsics.checkNotNullParameter(ppurchase, "purchase");
            Intrinsics.checkNotNullParameter(activity, "activity");
            this.purchase = ppurchase;
            this.activity = activity;
        }
    }

    public static final class ActivityAccess {
        public final V2Activity getCurrentActivity() {
            return BillingManager2.getCurrentActivity();
        }

        public final AppPreferences getBillingHelper() {
            return BillingManager2.getBillingHelper();
        }

        private ActivityAccess() {
        }

        public ActivityAccess(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final class BillingListener {
        public final void log(final String msg) {
            Intrinsics.checkNotNullParameter(msg, "msg");
            Log.i("V2BillingCtrl", msg);
        }

        /**
         * Called once the billing client is set up; it tells the current activity that billing can
         * be used.
         */
        public void onSetupFinished() {
            log("onBillingClientSetupFinished");
            V2Activity activity = Companion.getCurrentActivity();
            if (activity != null) {
                activity.onBillingReady();
            }
        }

        /**
         * Only a code of 0 adds the provisioning log line. The analytics event and the web view
         * reload run for every code.
         */
        public void onConsumptionFinished(String purchaseToken, int responseCode) {
            log("Consumption finished result: " + responseCode + ". Purchase token: " + purchaseToken);
            if (responseCode == 0) {
                Log.d("V2BillingCtrl", "Consumption successful. Provisioning.");
            }
            Log.d("V2BillingCtrl", "End consumption flow.");
            AppAnalytics.logEvent("v2", "payment success", "result: " + responseCode, 1L);
            V2Activity activity = Companion.getCurrentActivity();
            if (activity != null) {
                activity.reloadWebViewAsync();
            }
        }

        /**
         * A null list is only logged. Acknowledged purchases are skipped, and each remaining
         * purchase gets its own verification task and callback.
         */
        public void onPurchasesUpdated(List purchases) {
            log("onPurchasesUpdated [" + (purchases != null ? purchases.size() : null) + "]");
            if (purchases != null) {
                Iterator iterator = purchases.iterator();
                while (iterator.hasNext()) {
                    Object element = iterator.next();
                    Purchase purchase = (Purchase) element;
                    log("purchased: " + purchase);
                    if (!purchase.isAcknowledged()) {
                        verifyPurchase(purchase);
                    }
                }
            }
        }


        /**
         * Requires a current activity, since the not-null check throws otherwise. The request
         * carries user data from preferences plus the purchase's fields, and only the first
         * product id is sent.
         */
        public final void verifyPurchase(Purchase purchase) {
            Intrinsics.checkNotNullParameter(purchase, "purchase");
            Activity activity = BillingManager2.Companion.getCurrentActivity();
            Intrinsics.checkNotNull(activity);
            BillingManager2.PurchaseCallback purchaseCallback = new BillingManager2.PurchaseCallback(purchase, activity);
            IabVerifyTask verifyTask = new IabVerifyTask((IabVerifyTask.Listener) purchaseCallback, BillingManager2.Companion.getCurrentActivity());
            IabVerifyTask.PurchaseData purchaseData = new IabVerifyTask.PurchaseData(BillingManager2.Companion.getBillingHelper().getSiteId(), BillingManager2.Companion.getBillingHelper().getUserId(), BillingManager2.Companion.getBillingHelper().getEmail(), purchase.getPurchaseTime(), purchase.getPackageName(), (String) (purchase.getProducts().get(0)), purchase.getPurchaseToken(), purchase.getOrderId(), BillingManager2.Companion.getBillingHelper().getPurchasingPrice(), BillingManager2.Companion.getCurrentActivity() != null ? BillingManager2.Companion.getCurrentActivity().getString(2131689503) : null, purchase.getOriginalJson());
            log("verifySDServer param: " + purchaseData);
            // describeRequest is called here only to log the request.
            log("SD server: " + verifyTask.describeRequest(purchaseData));
            verifyTask.execute(new IabVerifyTask.PurchaseData[]{purchaseData});
            V2Activity loadingActivity = BillingManager2.Companion.getCurrentActivity();
            if (loadingActivity != null) {
                // Loading is switched on after execute is called. The callback later switches it
                // off, except for a valid purchase whose activity has gone or is finishing.
                loadingActivity.setLoading(true);
            }

        }

        public BillingListener() {
        }
    }

}
