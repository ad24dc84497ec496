package io.fortunes.fortunes.views.activities

import com.android.billingclient.api.Purchase

/**
 * Function to perform acknowledging the user's purchase and close the subscription view afterwards
 */
class PurchaseAcknowledgeHandler(activity: MainActivity, purchase: Purchase) : (String) -> Unit {
    private val myActivity = activity
    private val myPurchase = purchase
    /**
     * The token argument is not used; the stored purchase is acknowledged instead.
     */
    override fun invoke(token: String) {
        this.myActivity.billingSystemHelper.acknowledgePurchases(this.myPurchase) {
            // Runs only once the acknowledgement callback fires.
            myActivity.closeSubscriptionView()
        }
    }
}
