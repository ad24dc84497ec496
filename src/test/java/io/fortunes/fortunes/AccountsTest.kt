/*
 * Robolectric tests for the account side of the main activity, driven through the page's
 * JavaScript bridge: social logins, the purchase screen with Play billing, analytics tracking and
 * the app-rating link. Each outcome is read from the last script the web view evaluated, where the
 * ok or fail callback name shows which path ran. Billing is faked by a Mockito client placed into
 * the helper by reflection. The helper's purchase listener is called directly to play out purchase
 * results.
 */
package io.fortunes.fortunes

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.facebook.login.LoginClient
import com.facebook.login.LoginResult
import com.google.firebase.analytics.FirebaseAnalytics
import io.fortunes.fortunes.helper.BillingSystemHelper
import io.fortunes.fortunes.views.activities.FbLoginCallback
import io.fortunes.fortunes.views.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyString
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    /**
     * Ends the activity that launch() started, so each test begins from a fresh launch.
     */
    @After
    fun close() = finish()

    /**
     * Code 0 is BillingResponseCode.OK, the success answer that every faked call gives.
     */
    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()
    /**
     * Minimal purchase JSON with an empty signature. The token is derived from the product:
     * io.fortunes.2.monthly.1 gets tok-io.fortunes.2.monthly.1, which the billing test expects
     * back in the ok payload.
     */
    private fun purchase(product: String, state: Int = 0) = Purchase(
        """{"orderId":"GPA.1","productId":"$product","purchaseState":$state,"purchaseToken":"tok-$product"}""", "")

    /** The test's own billing answers: [owned] purchases, and offers for whatever is asked unless [offers] is false. */
    private fun MainActivity.billing(owned: List<Purchase> = emptyList(), offers: Boolean = true): BillingClient {
        val client = mock(BillingClient::class.java)
        // queryPurchasesAsync answers at once, on the calling thread, with OK and the owned list.
        doAnswer { (it.arguments[1] as PurchasesResponseListener).onQueryPurchasesResponse(result(0), owned) }
            .`when`(client).queryPurchasesAsync(anyString(), any())
        doAnswer {
            // Each SKU asked for becomes an offer priced $4.99, described by its fourth
            // dot-separated part. For example, io.fortunes.2.yearly.1 gives yearly plan. A SKU
            // with fewer than four parts would throw here.
            val skus = if (offers) (it.arguments[0] as SkuDetailsParams).skusList else emptyList()
            (it.arguments[1] as SkuDetailsResponseListener).onSkuDetailsResponse(result(0), skus.map { sku ->
                SkuDetails("""{"productId":"$sku","type":"subs","price":"${'$'}4.99","description":"${sku.split('.')[3]} plan"}""")
            })
        }.`when`(client).querySkuDetailsAsync(any(), any())
        doAnswer { (it.arguments[1] as AcknowledgePurchaseResponseListener).onAcknowledgePurchaseResponse(result(0)) }
            .`when`(client).acknowledgePurchase(any(), any())
        // Swaps the helper's private client for the mock, then asks for owned products again so
        // the screen is rebuilt from the fake answers; idle runs whatever the helper posted to the
        // main looper.
        BillingSystemHelper::class.java.getDeclaredField("billingClient").apply { isAccessible = true }.set(billingSystemHelper, client)
        billingSystemHelper.getPurchasedProduct()
        idle()
        return client
    }

    private fun MainActivity.purchased(code: Int, vararg purchases: Purchase) {
        // Reads the private listener the helper gave to billing, so purchase updates can be
        // delivered as the billing library would after a purchase flow.
        val listener = BillingSystemHelper::class.java.getDeclaredField("purchaseListener")
            .apply { isAccessible = true }.get(billingSystemHelper) as PurchasesUpdatedListener
        listener.onPurchasesUpdated(result(code), purchases.toList())
    }

    /**
     * Texts of the offer rows in display order; each child must be a TextView or the cast throws.
     */
    private fun MainActivity.offers() = findViewById<android.widget.LinearLayout>(R.id.linearLayout_subscriptions)
        .let { list -> (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() } }

    private fun MainActivity.subscriptionShown() = findViewById<View>(R.id.subscriptions_container).visibility == View.VISIBLE

    private fun MainActivity.openPurchaseScreen() {
        // Signs in first, as the page would, then opens the screen with a user name and two report
        // names.
        login()
        bridge.openPurchaseScreen("""{"userName":"bob","reports":["Ann","Cy"]}""", "ok", "fail")
        idle()
    }

    @Test
    fun facebookLoginStartsTheSdkLoginAndReportsItsOutcome() {
        val activity = launch()
        activity.bridge.onFacebookLogin("{bad", "ok", "fail")
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // Permissions arrive as one comma-separated string with spaces; the assertion shows that
        // both names reach the SDK request.
        activity.bridge.onFacebookLogin("""{"readPermissions":"email, public_profile"}""", "ok", "fail")
        val login = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.facebook.FacebookActivity", login.intent.component!!.className)
        @Suppress("DEPRECATION")
        val request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<LoginClient.Request>("request")!!
        assertTrue(request.permissions.containsAll(listOf("email", "public_profile")))
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null)
        // A cancelled login sends a fixed message in single quotes to the fail callback.
        assertEquals("fail('Login process is canceled!')", activity.lastScript)

        val callback = FbLoginCallback("ok", activity, "fail")
        // Error messages are written in double quotes with inner quotes escaped, so text
        // containing both quote kinds still forms a valid script call.
        callback.onError(FacebookException("it's \"bad\""))
        assertEquals("""fail("it's \"bad\"")""", activity.lastScript)
        val token = AccessToken("tok", "app", "user", listOf("email"), null, null, null, null, null, null)
        // Success passes the token and the granted permissions, joined by commas with no spaces.
        callback.onSuccess(LoginResult(token, null, setOf("email", "public_profile"), emptySet()))
        assertEquals("ok('tok','email,public_profile')", activity.lastScript)
    }

    @Test
    fun googleLoginStartsTheSignInIntentAndReportsAFailedSignIn() {
        val activity = launch()
        activity.bridge.onGoogleLogin("""{"requiredScopes":"email profile","appId":"web-client"}""", "ok", "fail")
        val signIn = shadowOf(activity).nextStartedActivityForResult
        assertTrue(signIn.intent.component!!.className.endsWith("SignInHubActivity"))
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null)
        // A failed sign-in sends only a number to fail, so it is checked by pattern, not by a
        // fixed value.
        assertTrue(activity.lastScript, Regex("""fail\(\d+\)""").matches(activity.lastScript))
    }

    @Test
    fun purchaseScreenShowsTheArtistsAndIsUnpaidWithoutBilling() {
        val activity = launch()
        activity.openPurchaseScreen()
        assertTrue(activity.subscriptionShown())
        assertEquals(View.GONE, activity.webview.visibility)
        // Artist names come from the reports array, joined with a comma and a space.
        assertEquals("Ann, Cy", activity.findViewById<TextView>(R.id.textView_artistName).text.toString())
        assertEquals(emptyList<String>(), activity.offers())
        // Menu items use the label's hashCode as their id; with no purchases, the manage item must
        // be absent.
        assertFalse(activity.binding.navViewLeft.menu.findItem("Manage subscription".hashCode()) != null)

        activity.findViewById<View>(R.id.textView_term_of_service).performClick()
        assertEquals("https://www.tunehub.example/tos/", activity.nextStarted()!!.dataString)
        // Closing the popup restores the web view and tells the page through window.popupClose().
        activity.findViewById<View>(R.id.imageView_close).performClick()
        assertFalse(activity.subscriptionShown())
        assertEquals(View.VISIBLE, activity.webview.visibility)
        assertEquals("window.popupClose()", activity.lastScript)
        // Reopened without a user name; the back press must hide the screen as the close button
        // does.
        activity.bridge.openPurchaseScreen("""{"reports":["Ann"]}""", "ok", "fail")
        activity.onBackPressed()
        assertFalse(activity.subscriptionShown())
    }

    @Test
    fun billingOffersTheFirstMonthlyAndYearlyNotOwnedAndABoughtOneReachesThePage() {
        val activity = launch()
        activity.openPurchaseScreen()
        // With nothing owned, the two rows show one monthly and one yearly offer, priced as the
        // fake describes.
        val client = activity.billing()
        assertEquals(listOf("Subscribe for $4.99 / month", "Subscribe for $4.99 / year"), activity.offers())
        val button = activity.findViewById<android.widget.LinearLayout>(R.id.linearLayout_subscriptions).getChildAt(0)
        button.performClick()
        verify(client).launchBillingFlow(any(), any())

        // A second fake replaces the first; with no offers returned, the list shows a single
        // placeholder string.
        val noOffers = activity.billing(offers = false)
        assertEquals(listOf(activity.getString(R.string.subscription_no_offers)), activity.offers())

        // OK with a purchased item sends product, token and order id to the ok callback, as JSON
        // inside a quoted string.
        activity.purchased(0, purchase("io.fortunes.2.monthly.1"))
        assertEquals("""ok('{"googlePlayStore":{"productId":"io.fortunes.2.monthly.1","token":"tok-io.fortunes.2.monthly.1","orderId":"GPA.1"}}')""", activity.lastScript)
        // The page's answer to that script closes the screen. The acknowledgement is checked on
        // noOffers, the client installed last.
        activity.page.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        idle()
        assertFalse(activity.subscriptionShown())
        assertEquals("window.popupClose()", activity.lastScript)
        verify(noOffers).acknowledgePurchase(any(), any())
    }

    @Test
    fun pendingCancelledAndFailedPurchasesReachFail() {
        val activity = launch()
        activity.openPurchaseScreen()
        // Raw purchaseState 4 is the pending case; it is reported with the same text as a user
        // cancel.
        activity.purchased(0, purchase("io.fortunes.2.yearly.1", state = 4))
        assertEquals("fail('purchase process is canceled!')", activity.lastScript)
        activity.purchased(BillingClient.BillingResponseCode.USER_CANCELED)
        assertEquals("fail('purchase process is canceled!')", activity.lastScript)
        activity.purchased(BillingClient.BillingResponseCode.ERROR)
        assertEquals("fail('An unknown exception occurred!')", activity.lastScript)
    }

    @Test
    fun subscribedUsersGetOffersForWhatTheyLackAndManageSubscription() {
        val activity = launch()
        activity.openPurchaseScreen()
        // Owning monthly.1, the app asks for the next monthly SKU and the first yearly one, not
        // the owned one; the captured params show the exact list.
        val client = activity.billing(owned = listOf(purchase("io.fortunes.2.monthly.1")))
        val asked = ArgumentCaptor.forClass(SkuDetailsParams::class.java)
        verify(client).querySkuDetailsAsync(asked.capture(), any())
        assertEquals(listOf("io.fortunes.2.monthly.2", "io.fortunes.2.yearly.1"), asked.value.skusList)
        // With a subscription, the manage item exists and opens the store's subscriptions page.
        activity.binding.navViewLeft.menu.performIdentifierAction("Manage subscription".hashCode(), 0)
        assertEquals("https://play.google.com/store/account/subscriptions", activity.nextStarted()!!.dataString)
    }

    @Test
    fun trackingLogsTheAnalyticsEvent() {
        val activity = launch()
        val analytics = mock(FirebaseAnalytics::class.java)
        MainActivity::class.java.getDeclaredField("firebaseAnalytics").apply { isAccessible = true }.set(activity, analytics)
        // Arguments map to the event name, the item category and the value.
        activity.bridge.onTracking("share", "report", "r1")
        val params = ArgumentCaptor.forClass(Bundle::class.java)
        verify(analytics).logEvent(org.mockito.ArgumentMatchers.eq("share"), params.capture())
        assertEquals(listOf("report", "r1"), listOf(params.value.getString(FirebaseAnalytics.Param.ITEM_CATEGORY),
            params.value.getString(FirebaseAnalytics.Param.VALUE)))
    }

    @Test
    fun appRatingOpensTheStoreElseItsWebPageElseSaysSo() {
        val activity = launch()
        // When no app resolves either store link, the user gets a toast.
        activity.bridge.openAppRating()
        assertEquals("No play store or browser app", ShadowToast.getTextOfLatestToast())
        val packages = shadowOf(activity.packageManager)
        fun handle(url: String) = packages.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "Viewer" } })
        handle("http://play.google.com/store/apps/details?id=io.fortunes.fortunes")
        activity.bridge.openAppRating()
        assertEquals("http://play.google.com/store/apps/details?id=io.fortunes.fortunes", activity.nextStarted()!!.dataString)
        // Once the market URI also resolves, it is preferred, which shows the order: store app,
        // then web page, then toast.
        handle("market://details?id=io.fortunes.fortunes")
        activity.bridge.openAppRating()
        assertEquals("market://details?id=io.fortunes.fortunes", activity.nextStarted()!!.dataString)
    }
}
