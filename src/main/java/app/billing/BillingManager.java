/*
 * Wraps one Play Billing client whose connection state is kept in mIsServiceConnected: requests go
 * through executeServiceRequest, which runs them at once while connected and otherwise opens the
 * connection first and runs them on success. The constructor connects, tells the listener setup
 * finished, then replays the purchases Play still holds through onPurchasesUpdated. Product
 * details fetched by queryProductDetailsAsync are cached by product ID, and initiatePurchaseFlow
 * reads that cache before querying again. Once release has nulled the client, requests and flows
 * return without doing anything.
 */
package app.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs the Play Billing client for the workspace: connects, queries product details, launches the
 * purchase flow and consumes (one-time products) or acknowledges (subscriptions) the purchases the
 * server has verified. Setup, purchases and consumption are reported to BillingManager2's listener.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    private BillingClient mBillingClient;
    /**
     * Set only by the connection callbacks: true after a setup that returned OK, false after a
     * disconnect; executeServiceRequest reads it to decide whether to connect first.
     */
    private boolean mIsServiceConnected;
    private final BillingManager2.BillingListener mBillingUpdatesListener;
    private final Activity mActivity;
    /**
     * Product details from the queries so far, used to launch a purchase flow.
     */
    private final List<ProductDetails> mProductDetails = new ArrayList<>();
    /**
     * Nothing in this class removes a token, so for the life of this manager each token reaches
     * consumeToken's request at most once.
     */
    private final Set<String> mTokensToBeConsumed = new HashSet<>();

    public BillingManager(Activity activity, BillingManager2.BillingListener updatesListener) {
        Log.d(TAG, "Creating Billing client.");
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // The client sends purchase results to this object's onPurchasesUpdated; pending purchases
        // are enabled for one-time products only.
        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        // Start setup; once connected, tell the listener and look for purchases not yet handled.
        startServiceConnection(() -> {
            mBillingUpdatesListener.onSetupFinished();
            Log.d(TAG, "Setup successful. Querying inventory.");
            // Runs inside the setup callback, so the client is already connected when the purchase
            // query starts.
            queryPurchases();
        });
    }

    /**
     * Handles the purchases the purchase flow (or the query at start) returns.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // An OK result with a null list falls through to the warning branch and does not reach the
        // listener.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            mBillingUpdatesListener.onPurchasesUpdated(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
        }
    }

    /**
     * Queries the details of the given products; the results are also kept for the purchase flow.
     */
    public void queryProductDetailsAsync(final String productType, final List<String> productIds,
            final ProductDetailsResponseListener listener) {
        executeServiceRequest(() -> {
            // Every product entry gets the same product type, so one call covers a single type;
            // subscription and one-time IDs are queried in separate calls.
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String productId : productIds) {
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build());
            }
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
            mBillingClient.queryProductDetailsAsync(params, (billingResult, result) -> {
                // Only a successful query changes the cache; the caller's listener below is called
                // whatever the response code.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (ProductDetails details : result.getProductDetailsList()) {
                        // Removing any cached entry with the same ID first keeps one entry per
                        // product, the newest; querying "gold" twice leaves a single "gold" entry.
                        removeProductDetails(details.getProductId());
                        mProductDetails.add(details);
                    }
                }
                listener.onProductDetailsResponse(billingResult, result);
            });
        });
    }

    /**
     * Starts the purchase flow for a product; its details are queried first when not known yet.
     */
    public void initiatePurchaseFlow(final String productId, final String productType) {
        // Called from the page's bridge thread; the billing client is used on the UI thread.
        mActivity.runOnUiThread(() -> executeServiceRequest(() -> {
            // A cached entry skips the query; otherwise the single ID is queried and the cache is
            // searched again in the callback, because queryProductDetailsAsync stores what it
            // finds there.
            ProductDetails details = findProductDetails(productId);
            if (details != null) {
                launchBillingFlow(details);
                return;
            }
            List<String> ids = new ArrayList<>();
            ids.add(productId);
            queryProductDetailsAsync(productType, ids, (billingResult, result) -> {
                ProductDetails found = findProductDetails(productId);
                // Still null when the query failed or Play returned no details for the ID; the
                // purchase screen is then not shown.
                if (found == null) {
                    Log.w(TAG, "initiatePurchaseFlow: unknown product " + productId + " " + billingResult);
                    return;
                }
                launchBillingFlow(found);
            });
        }));
    }

    /**
     * Uses the first subscription offer when the product has one, otherwise the first one-time
     * offer, and opens the purchase screen; its outcome arrives later through onPurchasesUpdated.
     */
    private void launchBillingFlow(ProductDetails details) {
        String offerToken = null;
        if (details.getSubscriptionOfferDetails() != null && !details.getSubscriptionOfferDetails().isEmpty()) {
            offerToken = details.getSubscriptionOfferDetails().get(0).getOfferToken();
        } else if (details.getOneTimePurchaseOfferDetailsList() != null && !details.getOneTimePurchaseOfferDetailsList().isEmpty()) {
            offerToken = details.getOneTimePurchaseOfferDetailsList().get(0).getOfferToken();
        }
        List<BillingFlowParams.ProductDetailsParams> paramsList = new ArrayList<>();
        paramsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .setOfferToken(offerToken)
                .build());
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(paramsList).build();
        // release may have nulled the client after this flow was scheduled.
        if (mBillingClient == null) {
            return;
        }
        BillingResult result = mBillingClient.launchBillingFlow(mActivity, flowParams);
        Log.d(TAG, "launchBillingFlow " + details.getProductId() + ": " + result);
    }

    /**
     * Consumes a verified one-time purchase so that it can be bought again.
     */
    public void consumeToken(final String purchaseToken) {
        // If we've already scheduled to consume this token - no action is needed
        if (mTokensToBeConsumed.contains(purchaseToken)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        // The token is marked before the request runs, so a second call while the consume is still
        // in flight also returns early.
        mTokensToBeConsumed.add(purchaseToken);

        // The listener receives the token and the response code whether the consume succeeded or
        // not.
        executeServiceRequest(() -> mBillingClient.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                (billingResult, token) -> mBillingUpdatesListener.onConsumptionFinished(token, billingResult.getResponseCode())));
    }

    /**
     * Subscriptions cannot be consumed: a verified subscription purchase is acknowledged instead.
     */
    public void consumePurchase(final Purchase purchase) {
        final String purchaseToken = purchase.getPurchaseToken();
        // Acknowledgement reports through the same onConsumptionFinished as consumeToken, keyed by
        // the purchase token; unlike consumeToken there is no duplicate check here.
        executeServiceRequest(() -> mBillingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                billingResult -> mBillingUpdatesListener.onConsumptionFinished(purchaseToken, billingResult.getResponseCode())));
    }

    /**
     * Clear the resources
     */
    public void release() {
        Log.d(TAG, "Destroying the manager.");
        // The client is ended and dropped only when it reports ready; otherwise the field stays
        // set.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Reports the purchases Play still holds (one-time, then subscriptions) through onPurchasesUpdated,
     * so that purchases not yet verified and consumed are handled after a restart.
     */
    private void queryPurchases() {
        executeServiceRequest(() -> mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (inappResult, inappPurchases) -> {
                    // Copied into a new list so the subscription purchases can be appended to it.
                    final List<Purchase> purchases = new ArrayList<>(inappPurchases);
                    // Checked again because release may have run while the one-time query was out.
                    if (mBillingClient == null) {
                        return;
                    }
                    mBillingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                            (subsResult, subsPurchases) -> {
                                purchases.addAll(subsPurchases);
                                // The combined list goes out with the subscription result when the
                                // one-time query succeeded, else with the one-time result; so both
                                // OK gives OK and the listener gets all purchases, while either
                                // query failing makes onPurchasesUpdated log a warning and pass
                                // nothing on.
                                onPurchasesUpdated(inappResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                        ? subsResult : inappResult, purchases);
                            });
                }));
    }

    /**
     * Linear search of the cache by product ID; returns null when no cached entry matches.
     */
    private ProductDetails findProductDetails(String productId) {
        for (ProductDetails details : mProductDetails) {
            if (details.getProductId().equals(productId)) {
                return details;
            }
        }
        return null;
    }

    private void removeProductDetails(String productId) {
        ProductDetails details = findProductDetails(productId);
        if (details != null) {
            mProductDetails.remove(details);
        }
    }

    /**
     * Runs executeOnSuccess only on an OK setup; on any other response code the queued request is
     * not run and the flag stays as it was.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeServiceRequest connect again before
                // running its request.
                mIsServiceConnected = false;
            }
        });
    }

    private void executeServiceRequest(Runnable runnable) {
        if (mBillingClient == null) {
            return;
        }
        // A request made while disconnected becomes the success callback of the new connection, so
        // it runs only if that setup returns OK.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }
}
