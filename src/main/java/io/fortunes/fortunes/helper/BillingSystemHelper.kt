/*
 * Wraps a Google Play BillingClient for subscription products. Creating the object builds a client
 * and starts a connection, and a successful setup queries the user's subscriptions. From the
 * configured ids it picks at most one "monthly" and one "yearly" id that the user does not already
 * own. It reports their SKU details through productsDetailCallBack and reports through
 * isSubscribed whether a completed purchase was found. Purchase results from launchBillingFlow
 * reach purchaseUpdate through purchaseListener, and acknowledgePurchases reports the user as
 * subscribed once Play confirms. Each requestConnection call replaces billingClient, so later
 * calls act on the newest client.
 */
package io.fortunes.fortunes.helper

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import org.json.JSONObject

class BillingSystemHelper(
    context: Context,
    purchaseUpdate: (BillingResult, List<Purchase>?) -> Unit,
    private val products: List<String>,
    private val productsDetailCallBack: (BillingResult, List<SkuDetails>?) -> Unit,
    val isSubscribed: ((Boolean) -> Unit)
) {


    /**
     * Every use goes through ?., so any call made while this is null does nothing.
     */
    private var billingClient: BillingClient? = null
    private val purchaseListener: PurchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases: MutableList<Purchase>? ->
            purchaseUpdate(billingResult, purchases)
        }


    /**
     * This block comes after the property initializers, so purchaseListener is already assigned
     * when the builder receives it. Moving the block above them would pass an uninitialized
     * listener.
     */
    init {
        requestConnection(context)
    }

    fun requestConnection(context: Context) {
        // Replaces any earlier client. The library requires pending purchases to be enabled before
        // build() succeeds.
        billingClient =
            BillingClient.newBuilder(context).setListener(purchaseListener).enablePendingPurchases()
                .build()
        establishConnection()
    }

    private fun establishConnection() {

        billingClient?.startConnection(object : BillingClientStateListener {
            // On a disconnect the client is ended and the user is reported unsubscribed. No
            // reconnect happens here, so requestConnection must be called again.
            override fun onBillingServiceDisconnected() {
                billingClient?.endConnection()
                isSubscribed.invoke(false)
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Only a successful setup goes on to query purchases. On any other code the user
                // is reported unsubscribed and productsDetailCallBack is not called.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    getPurchasedProduct()
                } else {
                    isSubscribed.invoke(false)
                }
            }
        })
    }


    /**
     * The parameters shadow the class properties of the same names. The query is typed SUBS, so
     * details come back only for subscription ids.
     */
    private fun querySkuDetails(
        products: List<String>,
        productsDetailCallBack: (BillingResult, List<SkuDetails>?) -> Unit
    ) {
        println("products = $products")
        val skuDetailsParams = SkuDetailsParams.newBuilder()
            .setSkusList(products)
            .setType(BillingClient.SkuType.SUBS)
            .build()

        // The result is forwarded unchanged, including error results and a null list.
        billingClient?.querySkuDetailsAsync(skuDetailsParams) { billingResult, skuDetailsList ->
            productsDetailCallBack.invoke(billingResult, skuDetailsList)
        }
    }

    fun closeConnection() {
        billingClient?.endConnection()
    }

    /**
     * Acknowledges by the purchase's token. Only an OK response marks the user subscribed and runs
     * acknowledgedCallback; any other response is dropped without a callback.
     */
    fun acknowledgePurchases(purchase: Purchase, acknowledgedCallback: () -> Unit) {
        val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        val acknowledgeListener = AcknowledgePurchaseResponseListener { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                isSubscribed.invoke(true)
                acknowledgedCallback.invoke()
            }
        }

        billingClient?.acknowledgePurchase(acknowledgeParams, acknowledgeListener)
    }

    /**
     * The outcome of the flow arrives through purchaseListener, and the BillingResult this call
     * returns is discarded.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams) {
        billingClient?.launchBillingFlow(activity, params)
    }

    fun getPurchasedProduct() {
        billingClient?.queryPurchasesAsync(BillingClient.SkuType.SUBS) { result, purchases ->
            when (result.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // Pending purchases are excluded, so a user whose only subscription is still
                    // pending is treated as unsubscribed.
                    val completedPurchases = purchases.filter {
                        it.purchaseState == Purchase.PurchaseState.PURCHASED
                    }
                    if (completedPurchases.isNotEmpty()) {
                        // Example: products [a_monthly, a_yearly, b_monthly] with a_monthly owned
                        // leaves [a_yearly, b_monthly], so finalSkus becomes [b_monthly,
                        // a_yearly].
                        val notOwnedProducts = ArrayList<String>()
                        notOwnedProducts.addAll(products)
                        completedPurchases.forEach {
                            // The product id is read from the purchase's raw JSON. getString
                            // throws if the "productId" key is absent.
                            val data = JSONObject(it.originalJson)
                            val productId = data.getString("productId")
                            if( notOwnedProducts.contains(productId)){
                                notOwnedProducts.remove(productId)
                            }
                        }
                        val finalSkus = ArrayList<String>()
                        // The monthly id is added before the yearly one. A missing match simply
                        // leaves that slot out, so finalSkus can hold zero, one or two ids.
                        val firstMonthlyProduct = getFirstMonthlyProduct(notOwnedProducts)
                        firstMonthlyProduct?.let {
                            finalSkus.add(it)
                        }
                        val firstYearlyProduct = getFirstYearlyProduct(notOwnedProducts)
                        firstYearlyProduct?.let {
                            finalSkus.add(it)
                        }
                        querySkuDetails(finalSkus,productsDetailCallBack)
                        isSubscribed.invoke(true)
                    }else{
                        val finalSkus = ArrayList<String>()
                        val firstMonthlyProduct = getFirstMonthlyProduct(products)
                        firstMonthlyProduct?.let {
                            finalSkus.add(it)
                        }
                        val firstYearlyProduct = getFirstYearlyProduct(products)
                        firstYearlyProduct?.let {
                            finalSkus.add(it)
                        }
                        querySkuDetails(finalSkus,productsDetailCallBack)
                        isSubscribed.invoke(false)
                    }
                }
                else ->{
                    // A failed purchase query is handled like having no purchases: the full
                    // product list is offered and the user is reported unsubscribed.
                    val finalSkus = ArrayList<String>()
                    val firstMonthlyProduct = getFirstMonthlyProduct(products)
                    firstMonthlyProduct?.let {
                        finalSkus.add(it)
                    }
                    val firstYearlyProduct = getFirstYearlyProduct(products)
                    firstYearlyProduct?.let {
                        finalSkus.add(it)
                    }
                    querySkuDetails(finalSkus,productsDetailCallBack)
                    isSubscribed.invoke(false)
                }
            }
        }
    }

    /**
     * The match is a case-sensitive substring test anywhere in the id, and list order decides
     * which id wins when several match.
     */
    private fun getFirstMonthlyProduct(products : List<String>) :String? {
        return  products.firstOrNull { it.contains("monthly") }
    }

    private fun getFirstYearlyProduct(products: List<String>) :String? {
        return products.firstOrNull { it.contains("yearly") }
    }

}
