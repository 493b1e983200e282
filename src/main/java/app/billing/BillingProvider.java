/*
 * Exposes the purchase handler that the verification callback uses to consume purchases.
 */
package app.billing;

public interface BillingProvider {
    BillingManager getPurchaseEventHandler();
}
