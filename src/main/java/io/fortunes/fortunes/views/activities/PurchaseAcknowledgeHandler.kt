package io.fortunes.fortunes.views.activities

import com.android.billingclient.api.Purchase

/**
 * Function to perform acknowledging the user's purchase and close the subscription view afterwards
 */
class PurchaseAcknowledgeHandler(
    private val activity: MainActivity,
    private val purchase: Purchase
) : (String) -> Unit {
    /**
     * The token argument is not used; the stored purchase is acknowledged instead.
     */
    override fun invoke(token: String) {
        activity.billingSystemHelper.acknowledgePurchases(purchase) {
            // Runs only once the acknowledgement callback fires.
            activity.closeSubscriptionView()
        }
    }
}
