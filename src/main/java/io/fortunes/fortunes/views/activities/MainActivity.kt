/*
 * Hosts a web app in one main WebView and connects it to native features: social logins, in-app
 * subscriptions, the push notification switch, analytics, and drawer and bottom menus built from
 * navigation data the page returns. Control enters through onCreate and onNewIntent, which both
 * route to load(); load keeps the URL on allowed hosts, appends query parameters, and either loads
 * it or shows the offline error. Page callbacks in mWebViewClient drive the refresh spinner, the
 * splash screen and the error overlay through the shared mShouldShowError flag. Popup windows
 * requested by the page open in a second WebView held in mSubWebView, and closePopup tears it
 * down. populateMenus must run before openSubscriptionView or closeSubscriptionView, because it is
 * the only place billingSystemHelper is assigned.
 */
package io.fortunes.fortunes.views.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.ContextCompat.startActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.petarmarijanovic.rxactivityresult.RxActivityResult

import io.fortunes.fortunes.Prefs
import io.fortunes.fortunes.R
import io.fortunes.fortunes.databinding.ActivityMainBinding
import io.fortunes.fortunes.databinding.NavigationHeaderBinding
import io.fortunes.fortunes.databinding.NavigationHeaderRightBinding
import io.fortunes.fortunes.extensions.isNetworkConnected
import io.fortunes.fortunes.extensions.getNavigation
import io.fortunes.fortunes.extensions.inject
import io.fortunes.fortunes.extensions.logout
import io.fortunes.fortunes.extensions.navigateBack
import io.fortunes.fortunes.extensions.redirect
import io.fortunes.fortunes.extensions.refresh
import io.fortunes.fortunes.extensions.setNotificationEnabled
import io.fortunes.fortunes.extensions.setPushNotificationToken
import io.fortunes.fortunes.extensions.setupFortunes
import io.fortunes.fortunes.helper.BillingSystemHelper
import io.fortunes.fortunes.interactors.JavaScriptBridge
import io.fortunes.fortunes.models.Artist
import io.fortunes.fortunes.models.FbConfig
import io.fortunes.fortunes.models.GoogleConfig
import io.fortunes.fortunes.models.NavigationItem
import io.fortunes.fortunes.models.Navigations
import io.fortunes.fortunes.services.fcm.FortunesFirebaseMessagingService.Companion.INTENT_EXT_URL
import io.fortunes.fortunes.services.fcm.FortunesFirebaseMessagingService.Companion.INTENT_EXT_UUID
import io.fortunes.fortunes.services.fcm.FortunesFirebaseMessagingService.Companion.INTENT_NEW_TOKEN
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables

import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.browse
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.json.JSONObject

/**
 * Activity whose main WebView is the app's UI; native views (two drawers, the bottom navigation,
 * the subscription panel, the popup group and the error group) are shown or hidden around it.
 */
@Suppress("HardCodedValidation")
class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate after the night mode is chosen; every member that touches views goes
     * through it, so none of them may run before onCreate inflates it.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * Assigned only in populateMenus, so openSubscriptionView and closeSubscriptionView throw
     * UninitializedPropertyAccessException if they run before the navigation data has been
     * handled.
     */
    internal lateinit var billingSystemHelper: BillingSystemHelper


    /**
     * Holds cleanup work: the local broadcast receiver's unregistration and the Google sign-in
     * result subscription; onDestroy clears it, which disposes both.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()
    /**
     * Set by the web client error callbacks when a failing request targets an allowed host, read
     * by onPageFinished to show the server error, and reset to false by showError.
     */
    private var mShouldShowError = false
    /**
     * Created in onCreate; onActivityResult forwards every result to it so the callback registered
     * in fbLogin receives the Facebook login outcome.
     */
    private lateinit var callbackManager: CallbackManager
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * True while the native subscription panel covers the web view; onBackPressed checks it so
     * Back closes the panel before touching web history.
     */
    private var isSubsScreenOpen = false
    /**
     * These view references are looked up on the first openSubscriptionView call and reused
     * afterwards.
     */
    private var textViewArtistName: TextView? = null
    private var subscriptionContainer: LinearLayout? = null
    private var subscriptionView: ConstraintLayout? = null
    private var close: ImageView? = null
    private var termOfService: TextView? = null
    /**
     * Filled by openSubscriptionView; onSuccess and onFailed hold JavaScript function names that
     * the billing callbacks splice into scripts injected into the page.
     */
    private var username: String? = null
    private var artists: Array<String>? = null
    private var onSuccess: String? = null
    private var onFailed: String? = null

    /**
     * Lets googleLogin receive the sign-in intent's result as an observable instead of through
     * onActivityResult.
     */
    private lateinit var rxActivityResult: RxActivityResult


    /**
     * The popup WebView made by onCreateWindow; null when no popup is open, and onCreateWindow
     * refuses a second window while it is set.
     */
    private var mSubWebView: WebView? = null

    /**
     * Enables pull-to-refresh only when the main web view is scrolled to its top, so a downward
     * swipe inside a scrolled page scrolls it instead of reloading; added in onStart and removed
     * in onStop.
     */
    private val mOnScrollChangedListener =
        ViewTreeObserver.OnScrollChangedListener { binding.appBarMain.contentMain.swiperefresh.setEnabled(binding.appBarMain.contentMain.webview.scrollY == 0) }

    /**
     * The same list object is passed to the BillingSystemHelper constructor in populateMenus and
     * is refilled in place by initSubscriptionsList rather than replaced.
     */
    private val subscriptions = mutableListOf<String>()

    /**
     * Produces 20 product ids, one monthly and one yearly for each tier 1 to 10. With 2 artists
     * the list runs io.fortunes.2.monthly.1, io.fortunes.2.yearly.1 up to io.fortunes.2.yearly.10;
     * clearing first keeps a reopen with a different count from piling up ids.
     */
    private fun initSubscriptionsList(artistsNumber: Int) {
        subscriptions.clear()
        for (i in 1..10) {
            subscriptions.add("io.fortunes.$artistsNumber.monthly.$i")
            subscriptions.add("io.fortunes.$artistsNumber.yearly.$i")
        }
    }

    /**
     * Turns the switch on directly when posting notifications needs no runtime grant or is already
     * granted; otherwise the answer arrives later in the requestPermissionLauncher callback.
     */
    private fun askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                updateNotificationSwitch(true)
            } else {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            updateNotificationSwitch(true)
        }
    }

    /**
     * Builds the UI, wires receivers and click handlers, configures the web view and then loads
     * the first page from the launch intent or a dynamic link.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callbackManager = CallbackManager.Factory.create()
        firebaseAnalytics = Firebase.analytics

        rxActivityResult = RxActivityResult(this)

        // set default theme before binding.
        val pref = Prefs(this)
        // load() reads the same preference to add the dark theme parameter, so the web content
        // follows the native night mode picked here.
        if (pref.isDarkStyle) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Listens on the local broadcast channel for the action name "action_name"; only intents
        // carrying a new push token extra are passed on to the page.
        val filter = IntentFilter()
        filter.addAction("action_name")
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val newToken = intent.getStringExtra(INTENT_NEW_TOKEN)
                if (newToken != null) {
                    binding.appBarMain.contentMain.webview.setPushNotificationToken(newToken)
                }
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
        // Unregistration is wrapped as a disposable so clearing disposables in onDestroy also
        // removes the receiver.
        disposables.add(Disposables.fromAction { LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver) })

        // The close button goes through the chrome client's onCloseWindow, the same path used when
        // the page closes its own window.
        binding.appBarMain.contentMain.subCloseBtn.onClick {
            mWebChromeClient.onCloseWindow(mSubWebView)
        }
        // The web view is configured before onNewIntent triggers the first load, so the JavaScript
        // bridge and chrome client are in place for the first page.
        setupWebView()
        // Passing the launch intent reuses the notification URL routing for a cold start.
        onNewIntent(intent)
        // Drawers stay locked closed until the bottom navigation is visible; the layout listener
        // re-checks after every layout pass, so they follow populateMenus showing the bar and
        // logout hiding it.
        binding.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        binding.appBarMain.contentMain.bottomNavigation.viewTreeObserver.addOnGlobalLayoutListener {
            if (binding.appBarMain.contentMain.bottomNavigation.visibility == View.VISIBLE) {
                binding.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            } else {
                binding.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }
        }

        // When the error overlay is up or the device is offline a full load() runs, which shows
        // the offline error again if still offline; otherwise the page is asked to refresh and the
        // spinner stops here.
        binding.appBarMain.contentMain.swiperefresh.setOnRefreshListener(RefreshListener {
            if (binding.appBarMain.contentMain.errorGroup.visibility == View.VISIBLE || !this.isNetworkConnected()) {
                load()
            } else {
                binding.appBarMain.contentMain.webview.refresh()
                binding.appBarMain.contentMain.swiperefresh.isRefreshing = false
            }
        })

        // Hiding the bottom navigation also relocks the drawers through the layout listener set
        // above.
        binding.navigationFooter.logoutButton.onClick {
            binding.drawer.closeDrawer(GravityCompat.START)
            binding.appBarMain.contentMain.bottomNavigation.visibility = View.GONE
            logout()
        }
        binding.navigationFooter.websiteImage.onClick {
            browse(getString(R.string.fortunes_website_url))
        }
        binding.navigationFooter.facebookImage.onClick {
            // Each social link is the web app base address followed by a path kept in string
            // resources.
            browse("https://app.melodyhub.example${getString(R.string.fortunes_facebook_url)}")
        }
        binding.navigationFooter.instagramImage.onClick {
            browse("https://app.melodyhub.example${getString(R.string.fortunes_instagram_url)}")
        }
        binding.navigationFooter.twitterImage.onClick {
            browse("https://app.melodyhub.example${getString(R.string.fortunes_twitter_url)}")
        }
        binding.navigationFooter.discordImage.onClick {
            browse("https://app.melodyhub.example${getString(R.string.fortunes_discord_url)}")
        }

        // Runs asynchronously after the onNewIntent load above, so when the launch intent carries
        // a dynamic link its target replaces the page already requested.
        Firebase.dynamicLinks
            .getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData: PendingDynamicLinkData? ->
                pendingDynamicLinkData?.let { load(it.link.toString()) }
            }
            .addOnFailureListener(this) { e -> Log.w("mainActivity", "getDynamicLink:onFailure", e) }
    }

    /**
     * Shows the native subscription panel over the web view for the given artist and keeps the
     * callback names for the billing results. Wrapped in runOnUiThread so callers on any thread
     * can use it.
     */
    fun openSubscriptionView(artist: Artist, onSuccess: String, onFailure: String) {
        runOnUiThread {
            if (textViewArtistName == null) textViewArtistName =
                findViewById(R.id.textView_artistName)
            if (subscriptionContainer == null) subscriptionContainer =
                findViewById(R.id.linearLayout_subscriptions)
            if (subscriptionView == null) subscriptionView =
                findViewById(R.id.subscriptions_container)
            if (termOfService == null) termOfService = findViewById(R.id.textView_term_of_service)
            if (close == null) close = findViewById(R.id.imageView_close)
            // Listeners are set again on every call; setting a listener replaces the previous one,
            // so they do not stack.
            close?.setOnClickListener { closeSubscriptionView() }

            termOfService?.setOnClickListener {
                val browserIntent =
                    Intent(Intent.ACTION_VIEW).apply { data = Uri.parse("https://www.tunehub.example/tos/") }

                startActivity(browserIntent)
            }


            // The reports list becomes the artists array; its size picks the product id family and
            // its entries become the heading text.
            username = artist.userName
            artists = artist.reports.toTypedArray()
            this.onSuccess = onSuccess
            onFailed = onFailure


            subscriptionView?.visibility = View.VISIBLE
            binding.appBarMain.contentMain.webview.visibility = View.GONE
            isSubsScreenOpen = true


            // Joins the entries with commas, leaving none after the last: reports A, B, C give "A,
            // B, C"; an empty list gives an empty heading.
            val stringBuilder = StringBuilder()
            artists?.forEachIndexed { index: Int, r: String ->
                if (index == artists!!.size - 1) {
                    stringBuilder.append(r)
                } else {
                    stringBuilder.append("${r}, ")
                }
            }
            textViewArtistName?.text = stringBuilder
            artists?.let { initSubscriptionsList(it.size) }
            // Connecting last means the product id list is already rebuilt when the helper starts
            // its query.
            billingSystemHelper.requestConnection(this)
        }
    }

    /**
     * Undoes openSubscriptionView: restores the web view, closes the billing connection and
     * removes the subscription buttons so a later open starts empty.
     */
    internal fun closeSubscriptionView() {
        runOnUiThread {
            subscriptionView?.visibility = View.GONE
            binding.appBarMain.contentMain.webview.visibility = View.VISIBLE
            isSubsScreenOpen = false
            billingSystemHelper.closeConnection()
            subscriptionContainer?.removeAllViews()
            // Tells the page the panel closed by injecting a script kept in string resources.
            val js = resources.getString(R.string.js_popup_close)
            binding.appBarMain.contentMain.webview.inject(js)
        }
    }

    /**
     * Returns "month" when the description contains "month" in any case and "year" for everything
     * else, including an empty description; "Monthly plan" gives month, "Annual plan" gives year.
     */
    private fun getSubscriptionText(skuDetails: SkuDetails): String {
        val desc = skuDetails.description
        if (desc.contains("month", true)) {
            return "month"
        }
        return "year"
    }

    /**
     * Retries the load each time the activity resumes while the error overlay is showing.
     */
    override fun onResume() {
        super.onResume()
        if (binding.appBarMain.contentMain.errorGroup.visibility == View.VISIBLE) {
            load()
        }
    }

    /**
     * True for the consent or approval pages that end a Google or Apple sign-in; matching is
     * case-insensitive and by substring, so the pattern may sit anywhere in the URL.
     */
    private fun shouldClosePopup(url: String): Boolean {
        return (url.contains("accounts.google.com", true) && url.contains(
            "/signin/oauth/consent/approval",
            true
        )) || url.contains("https://accounts.google.com/signin/oauth/legacy/approve", true)
                || url.contains("https://accounts.google.com/o/oauth2/approval", true) ||
                url.contains("https://appleid.apple.com/appleauth/auth/oauth/authorize", true)
    }


    /**
     * Hides and detaches the popup, clears its cache (disk files included) and history, destroys
     * it only when asked, then returns focus and the pull-to-refresh that onCreateWindow turned
     * off.
     */
    fun closePopup(shouldDestroy: Boolean = false) {
        binding.appBarMain.contentMain.subGroup.visibility = View.GONE
        binding.appBarMain.contentMain.subGroup.removeView(mSubWebView)
        mSubWebView?.onPause()
        mSubWebView?.clearCache(true)
        mSubWebView?.clearHistory()
        if (shouldDestroy) mSubWebView?.destroy()
        // Clearing the reference is what lets onCreateWindow open a new popup later.
        mSubWebView = null
        binding.appBarMain.contentMain.webview.requestFocus()
        binding.appBarMain.contentMain.swiperefresh.isEnabled = true
    }

    /**
     * Paired with onStop so the scroll listener is only attached while the activity is visible.
     */
    override fun onStart() {
        super.onStart()
        binding.appBarMain.contentMain.swiperefresh.viewTreeObserver.addOnScrollChangedListener(
            mOnScrollChangedListener
        )
    }

    override fun onStop() {
        super.onStop()
        binding.appBarMain.contentMain.swiperefresh.viewTreeObserver.removeOnScrollChangedListener(
            mOnScrollChangedListener
        )
    }

    /**
     * Routing order: a URL extra wins and is taken as a path under the web app base; otherwise a
     * UUID extra is placed into the report feed path; otherwise the default page loads.
     */
    override fun onNewIntent(intent: Intent?) {
        try {
            if (intent != null && intent.hasExtra(INTENT_EXT_URL)) {
                load(
                    url = "https://app.melodyhub.example${intent.getStringExtra(INTENT_EXT_URL)}",
                )
            } else if (intent != null && intent.hasExtra(INTENT_EXT_UUID)) {
                load(
                    url = String.format(
                        "https://app.melodyhub.example/webapp/android/report/%s/feed",
                        intent.getStringExtra(INTENT_EXT_UUID)
                    ),
                )
            } else {
                load()
            }
        } catch (e: Exception) {
            // A malformed URL makes the URI constructor in load throw; it is printed here so a bad
            // intent does not crash the activity.
            e.printStackTrace()
        }

        super.onNewIntent(intent)
    }

    /**
     * Accepts a URL or bare host whose host equals an entry of allowedWebappHosts or ends with a
     * dot plus that entry, in any case.
     */
    private fun isAllowedHost(url: String): Boolean {
        val parsed = Uri.parse(url)
        // A bare host such as "h" has no scheme, so https is prefixed before parsing, or the host
        // would come back null.
        val target = (if (parsed.scheme == null) Uri.parse("https://$url") else parsed).host
        if (target.isNullOrEmpty()) return false
        val arr = resources.getStringArray(R.array.allowedWebappHosts)
        for (host in arr) {
            // With entry h, "h" and "sub.h" pass but "xh" fails, because the suffix check needs
            // the leading dot.
            if (target.equals(host, true) || target.endsWith(".$host", true)) return true
        }
        return false
    }

    /**
     * Configures the main web view once; any exception is printed and leaves it partly configured
     * rather than stopping the activity.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        try {
            // Remote debugging is switched off for every WebView in the process.
            WebView.setWebContentsDebuggingEnabled(false)
            binding.appBarMain.contentMain.webview.setupFortunes()
            binding.appBarMain.contentMain.webview.webChromeClient = mWebChromeClient
            binding.appBarMain.contentMain.webview.settings.javaScriptCanOpenWindowsAutomatically =
                true
            // Multiple-window support is what makes the page's window.open calls reach
            // onCreateWindow.
            binding.appBarMain.contentMain.webview.settings.setSupportMultipleWindows(true)
            binding.appBarMain.contentMain.webview.settings.userAgentString =
                "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36" +
                        " (KHTML, like Gecko) Chrome/65.0.3325.181 Mobile Safari/537.36"
            binding.appBarMain.contentMain.webview.settings.domStorageEnabled = true
            binding.appBarMain.contentMain.webview.webViewClient = mWebViewClient
            // Exposes the bridge object to page scripts under JavaScriptBridge.name.
            binding.appBarMain.contentMain.webview.addJavascriptInterface(
                JavaScriptBridge(this),
                JavaScriptBridge.name,
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Loads a page in the main web view after restricting it to allowed hosts and adding query
     * parameters; offline, it shows the no-internet overlay instead.
     */
    @Suppress("LongLine")
    private fun load(
        url: String = "https://app.melodyhub.example/webapp/android"
    ) {
        val uri = URI(url)
        var urlString = url
        // A URL on any other host is replaced by the default web app address.
        urlString = if (!isAllowedHost(urlString)) {
            "https://app.melodyhub.example/webapp/android"
        } else {
            url
        }
        // Link paths are rewritten to Android paths, so "webapp/link/x" becomes
        // "webapp/android/x".
        urlString = urlString.replace("webapp/link/", "webapp/android/", ignoreCase = true)
        // The separator comes from the query of the original url, not the rewritten string.
        urlString = if (uri.query.isNullOrEmpty()) {
            "$urlString?"
        } else {
            "$urlString&"
        }
        // For "webapp/android/x" without a query this yields "webapp/android/x?v=3.4.1", and dark
        // style adds "&theme=dark".
        urlString += "v=3.4.1"
        val pref = Prefs(this)
        if (pref.isDarkStyle) {
            urlString = "$urlString&theme=dark"
        }

        // The client is set again before each load in case another client replaced it.
        if (this.isNetworkConnected()) {
            binding.appBarMain.contentMain.webview.webViewClient = mWebViewClient
            binding.appBarMain.contentMain.webview.loadUrl(urlString)
        } else {
            // No page events will follow, so the spinner and splash screen are cleared here
            // instead of in onPageFinished.
            showError(true, true)
            binding.appBarMain.contentMain.swiperefresh.isRefreshing = false
            binding.appBarMain.splashScreen.splashscreen.visibility = View.GONE
        }
    }

    /**
     * Shows or hides the error group and picks its image: the internet picture when offline, the
     * server picture otherwise.
     */
    private fun showError(shouldShow: Boolean, isNoInternet: Boolean) {
        binding.appBarMain.contentMain.errorGroup.visibility =
            if (shouldShow) View.VISIBLE else View.GONE
        // Resets the flag so each page load starts without a pending server error.
        mShouldShowError = false
        val imageView: AppCompatImageView? = findViewById(R.id.error_image_view)
        if (isNoInternet) {
            imageView?.setImageDrawable(
                AppCompatResources.getDrawable(
                    this,
                    R.drawable.error_internet
                )
            )
        } else {
            imageView?.setImageDrawable(
                AppCompatResources.getDrawable(
                    this,
                    R.drawable.error_server
                )
            )
        }
    }

    /**
     * Toggles the left drawer, closing the right one first so only one is open at a time.
     */
    private fun openLeftDrawer() {
        if (binding.drawer.isDrawerOpen(GravityCompat.END)) binding.drawer.closeDrawer(GravityCompat.END)
        if (binding.drawer.isDrawerOpen(GravityCompat.START)) {
            binding.drawer.closeDrawer(GravityCompat.START)
        } else {
            binding.drawer.openDrawer(GravityCompat.START)
        }
    }

    /**
     * Mirror of openLeftDrawer for the right drawer.
     */
    private fun openRightDrawer() {
        if (binding.drawer.isDrawerOpen(GravityCompat.START)) binding.drawer.closeDrawer(GravityCompat.START)
        if (binding.drawer.isDrawerOpen(GravityCompat.END)) {
            binding.drawer.closeDrawer(GravityCompat.END)
        } else {
            binding.drawer.openDrawer(GravityCompat.END)
        }
    }

    /**
     * Asks the page for its navigation data; the coroutine runs on the main dispatcher because the
     * WebView may only be used from the UI thread, and RetrieveNavigationItemsHandler receives the
     * answer.
     */
    fun retrieveNavigationItems() {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                binding.appBarMain.contentMain.webview.getNavigation(RetrieveNavigationItemsHandler(this@MainActivity))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Fills the drawer headers, the right drawer menus and the bottom navigation from navigations,
     * then builds billingSystemHelper with three callbacks: purchase updates, product details and
     * subscription status. The left drawer menu is filled only by that status callback.
     */
    @Suppress("LongMethod")
    @SuppressLint("RestrictedApi")
    internal fun populateMenus(navigations: Navigations) {
        val navHeaderBinding: NavigationHeaderBinding =
            NavigationHeaderBinding.bind((binding.navViewLeft.getHeaderView(0)))
        val navHeaderRight: NavigationHeaderRightBinding =
            NavigationHeaderRightBinding.bind(binding.navViewRightTop.getHeaderView(0))
        navHeaderBinding.navLeftHeaderLabel.text = navigations.context.userName
        navHeaderRight.navRightHeaderLabel.text = navigations.context.artistName

        val menu = binding.navViewRightTop.menu

        this.inflateNavigationBar(menu, navigations.rightNav)

        val rightBottomNavMenu = binding.navViewRightBottom.menu
        this.inflateNavigationBar(rightBottomNavMenu, navigations.rightBottomNav)

        // Only the bottom navigation shows icons, via the shouldAddIcon argument.
        val bottomMenu = binding.appBarMain.contentMain.bottomNavigation.menu
        this.inflateNavigationBar(bottomMenu, navigations.bottomNav, true)

        // An empty bottom list hides the bar, which also keeps the drawers locked through the
        // layout listener.
        binding.appBarMain.contentMain.bottomNavigation.visibility =
            if (navigations.bottomNav.isEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }
        // Purchase callback: each purchased item is reported to the page's success function;
        // pending items, a user cancel and any other error call the failure function.
        billingSystemHelper = BillingSystemHelper(
            this,
            { billingResult, purchases ->
                if ((billingResult.responseCode == BillingResponseCode.OK) && purchases != null) {
                    for (purchase in purchases) {
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            // productId and orderId come from the purchase's original JSON;
                            // getString throws if either key is missing.
                            val productId = JSONObject(purchase.originalJson).getString("productId")
                            val orderId = JSONObject(purchase.originalJson).getString("orderId")
                            // With onSuccess "cb" the script is
                            // cb('{"googlePlayStore":{"productId":...,"token":...,"orderId":...}}'),
                            // a JSON string passed as one argument.
                            val js =
                                "$onSuccess('{\"googlePlayStore\":{\"productId\":\"$productId\",\"token\":\"${purchase.purchaseToken}\",\"orderId\":\"$orderId\"}}')"
                            // PurchaseAcknowledgeHandler receives the purchase together with the
                            // injected script's result.
                            binding.appBarMain.contentMain.webview.inject(
                                js,
                                PurchaseAcknowledgeHandler(this, purchase)
                            )
                        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                            binding.appBarMain.contentMain.webview.inject("$onFailed('purchase process is canceled!')")
                        }
                    }
                } else if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
                    binding.appBarMain.contentMain.webview.inject("$onFailed('purchase process is canceled!')")
                } else {
                    binding.appBarMain.contentMain.webview.inject("$onFailed('An unknown exception occurred!')")
                }
            },
            subscriptions,
            { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    // Product callback: a non-empty list gives one button per product; an empty
                    // list shows a placeholder text; a null list or an error response changes
                    // nothing.
                    if (skuDetailsList != null && skuDetailsList.isNotEmpty()) {
                        // post runs the view work on the UI thread because this callback may
                        // arrive on another thread.
                        subscriptionContainer?.post {
                            subscriptionContainer?.removeAllViews()
                            for (skuDetails in skuDetailsList) {
                                val view: View = LayoutInflater.from(this).inflate(
                                    R.layout.view_button,
                                    subscriptionContainer,
                                    false
                                )
                                val textView =
                                    view.findViewById<TextView>(R.id.textview_subscription)
                                // Button text is the store price plus month or year, as decided by
                                // getSubscriptionText.
                                textView.text =
                                    "Subscribe for ${skuDetails.price} / ${
                                        getSubscriptionText(
                                            skuDetails
                                        )
                                    }"

                                textView.setOnClickListener {
                                    val billingFlowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetails)
                                        .build()

                                    // Each button launches the store purchase flow for its own
                                    // product.
                                    billingSystemHelper.launchBillingFlow(this, billingFlowParams)
                                }
                                subscriptionContainer?.addView(view)
                            }

                        }

                    }
                }

                // Shows the layout for the case with no products on offer.
                if ((billingResult.responseCode == BillingResponseCode.OK) && skuDetailsList != null && skuDetailsList.isEmpty()) {
                    subscriptionContainer?.post {
                        subscriptionContainer?.removeAllViews()
                        val view: View = LayoutInflater.from(this).inflate(
                            R.layout.view_textview,
                            subscriptionContainer,
                            false
                        )
                        subscriptionContainer?.addView(view)
                    }

                }
            },
            { isSubscribed ->
                println("isSubscribed = $isSubscribed")
                // Status callback: subscribers get an extra left menu entry for managing the
                // subscription; the menu is rebuilt on the UI thread each time the status arrives.
                runOnUiThread {
                    if (isSubscribed) {
                        val menu = binding.navViewLeft.menu
                        // A copy is made so the extra entry never enters navigations.leftNav
                        // itself.
                        val navList = navigations.leftNav.toMutableList()
                        val navName = resources.getString(R.string.manage_subscription)
                        val navLabel = resources.getString(R.string.manage_subscription)
                        // Label and screen are the same string, which is what inflateNavigationBar
                        // matches to route the click to onclick.
                        navList.add(NavigationItem(label = navLabel, screen = navName))

                        this.inflateNavigationBar(menu, navList, onclick = OpenSubscriptionsAction(this))
                    } else {
                        val menu = binding.navViewLeft.menu
                        this.inflateNavigationBar(menu, navigations.leftNav)
                    }
                }
            })
    }

    /**
     * Rebuilds a menu from navigation items; each item's id is the hash code of its label, the
     * same id updateNotificationSwitch looks up, so two items with equal labels share an id.
     */
    private fun inflateNavigationBar(
        menu: Menu,
        items: List<NavigationItem>,
        shouldAddIcon: Boolean = false,
        onclick: () -> Unit = InflateNavigationBarAction,
    ) {
        try {
            menu.clear()
            for (item: NavigationItem in items) {
                /**
                 * Creating Red labels instead of actionView(Switch)
                 */
                if (!(item.marker.isNullOrBlank()) && item.actionView == null) {
                    // The marker view is stored on the item, so later rebuilds reuse it instead of
                    // creating another.
                    item.actionView = TextView(this).apply {
                        text = item.marker
                        setTextColor(Color.RED)
                        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
                        gravity = Gravity.CENTER_VERTICAL
                    }
                }
                // Click routing order: the manage-subscription screen calls onclick, the drawer
                // tokens toggle a drawer, http, https and mailto targets open externally, and
                // anything else is redirected inside the web view.
                menu.add(
                    Menu.NONE,
                    item.label.hashCode(),
                    Menu.NONE,
                    item.label
                )
                    .setIcon(
                        if (shouldAddIcon) item.getIcon(
                            this
                        ) else 0
                    )
                    .setActionView(item.actionView)
                    .setOnMenuItemClickListener {
                        if (item.screen == resources.getString(R.string.manage_subscription)) {
                            onclick()
                            return@setOnMenuItemClickListener true
                        }
                        // Drawer tokens are compared ignoring case, unlike the manage-subscription
                        // check above.
                        if (item.screen.equals(
                                getString(R.string.screen_left_drawer),
                                ignoreCase = true
                            )
                        ) {
                            openLeftDrawer()
                            return@setOnMenuItemClickListener true
                        }
                        if (item.screen.equals(
                                getString(R.string.screen_right_drawer),
                                ignoreCase = true
                            )
                        ) {
                            openRightDrawer()
                            return@setOnMenuItemClickListener true
                        }
                        if (item.screen.startsWith("http") || item.screen.startsWith("https") || item.screen.startsWith(
                                "mailto"
                            )
                        ) {
                            browse(item.screen)
                        } else {
                            binding.appBarMain.contentMain.webview.redirect(item.screen)
                        }
                        // Both drawers close after a link or redirect; the earlier branches return
                        // before reaching this.
                        binding.drawer.closeDrawer(GravityCompat.END)
                        binding.drawer.closeDrawer(GravityCompat.START)
                        true
                    }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Back order: left drawer, right drawer, subscription panel, web history, then the default
     * finish.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (this.binding.drawer.isDrawerOpen(GravityCompat.START)) {
            this.binding.drawer.closeDrawer(GravityCompat.START)
        } else if (this.binding.drawer.isDrawerOpen(GravityCompat.END)) {
            this.binding.drawer.closeDrawer(GravityCompat.END)
        } else if (isSubsScreenOpen) {
            closeSubscriptionView()
        } else if (this.binding.appBarMain.contentMain.webview.canGoBack()) {
            // Inside the web app base address navigateBack lets the page handle its own history;
            // on other pages the WebView's goBack is used.
            if (this.binding.appBarMain.contentMain.webview.url?.contains(
                    "https://app.melodyhub.example/webapp/android",
                    true
                ) == true
            ) {
                binding.appBarMain.contentMain.webview.navigateBack()
            } else {
                this.binding.appBarMain.contentMain.webview.goBack()
            }
        } else {
            super.onBackPressed()
        }
    }


    /**
     * Registered as a property initializer, so it exists before the activity starts, as the
     * activity result API requires; the answer sets the switch either way.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                updateNotificationSwitch(true)
            } else {
                updateNotificationSwitch(false)
            }
        }


    /**
     * Starts a Facebook login whose result reaches FbLoginCallback through onActivityResult and
     * callbackManager.
     */
    fun fbLogin(config: FbConfig, onSuccessFunc: String, onErrorFunc: String) {
        // Logging out first makes each call start a fresh login.
        LoginManager.getInstance().logOut()
        // An empty app id keeps whatever id the SDK already has.
        if (config.appId.isNotEmpty()) {
            FacebookSdk.setApplicationId(config.appId)
        }
        LoginManager.getInstance()
            .registerCallback(callbackManager, FbLoginCallback(onSuccessFunc, this, onErrorFunc))
        LoginManager.getInstance().logIn(this, config.toList())
    }


    /**
     * Turning on goes through the permission check; turning off needs no permission and updates
     * the switch at once.
     */
    fun setNotificationEnabled(enabled: Boolean) {
        if (enabled) {
            askNotificationPermission()
        } else {
            updateNotificationSwitch(false)
        }
    }

    /**
     * Finds the notification switch in the left menu by the hash code of its label, the id scheme
     * of inflateNavigationBar. A missing item or a non-switch action view throws, and the
     * exception is only printed.
     */
    private fun updateNotificationSwitch(enabled: Boolean) {
        try {
            val menu = binding.navViewLeft.menu
            val menuItem = menu.findItem(
                getString(R.string.left_menu_notification_text).hashCode()
            )
            val view = menuItem.actionView as SwitchCompat
            // If the switch state differs it is changed here; if it already matches, the page is
            // told the setting directly.
            if (view.isChecked != enabled) view.isChecked = enabled
            else
                binding.appBarMain.contentMain.webview.setNotificationEnabled(enabled)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Signs the user out of the web app and of Facebook; a failure is printed and not reported.
     */
    private fun logout() {
        try {
            binding.appBarMain.contentMain.webview.logout()
            LoginManager.getInstance().logOut()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun openAppRating() {
        // Prefers the store app's market link and falls back to the web store page; a toast
        // explains when neither can be handled.
        val uri: Uri = Uri.parse("market://details?id=io.fortunes.fortunes")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // Opens the store as a separate document task that leaves no history entry here.
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        )
        if (goToMarket.resolveActivity(packageManager) != null) {
            startActivity(this, goToMarket, null)
        } else {
            val webIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=io.fortunes.fortunes")
            )
            if (webIntent.resolveActivity(packageManager) != null) {
                startActivity(this, webIntent, null)
            } else {
                Toast.makeText(this, "No play store or browser app", Toast.LENGTH_LONG).show()
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The Facebook callback manager must see the result for fbLogin's callback to fire.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun logAnalyticsEvent(label: String, category: String, value: String) {
        try {
            // Logs an analytics event named by label with the category and value as parameters;
            // failures are printed.
            firebaseAnalytics.logEvent(label) {
                param(FirebaseAnalytics.Param.ITEM_CATEGORY, category)
                param(FirebaseAnalytics.Param.VALUE, value)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs a Google sign-in requesting the config's scopes and a server auth code; the result goes
     * to GoogleLoginResultHandler, and any stream error calls the page's error function with -1.
     */
    fun googleLogin(config: GoogleConfig, onSuccessFunc: String, onErrorFunc: String) {
        // getScopes() must be non-empty, since first() throws on an empty array.
        val gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(
                    config.getScopes().first(),
                    *config.getScopes()
                )
                .requestServerAuthCode(config.appId, true)
                .build()
        val googleSignInClient: GoogleSignInClient =
            GoogleSignIn.getClient(this, gso)
        // Signing out first makes the account chooser appear again instead of reusing the last
        // account.
        googleSignInClient.signOut()

        // The subscription is kept in disposables so onDestroy drops it.
        disposables.add(rxActivityResult.start(
            googleSignInClient.signInIntent,
        ).subscribe(
            GoogleLoginResultHandler(onSuccessFunc, this, onErrorFunc),
            {
                binding.appBarMain.contentMain.webview.inject("$onErrorFunc(-1)")
                it.printStackTrace()
            }
        ))
    }


    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes everything added, which unregisters the token receiver.
        disposables.clear()
    }

    //WebViewListeners
    @Suppress("TooGenericExceptionCaught")
    private val mWebViewClient: WebViewClient = object : WebViewClient() {
            // Answers every HTTP authentication challenge, for any host or realm, with one fixed
            // username and password pair.
            override fun onReceivedHttpAuthRequest(
                view: WebView?,
                handler: HttpAuthHandler?,
                host: String?,
                realm: String?,
            ) {
                handler?.proceed("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER")
            }

            // Flags a server error for any request, not only the main frame, whose status is 502
            // or higher and whose host is allowed; a 503 flags it, while 500 or 404 do not.
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?,
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                if (errorResponse?.statusCode!! >= 502) {
                    request?.url?.let {
                        it.host?.let { host ->
                            if (this@MainActivity.isAllowedHost(host)) mShouldShowError = true
                        }
                    }
                }
            }

            // Network-level failures flag an error only for main frame requests to allowed hosts.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                super.onReceivedError(view, request, error)
                if (request?.isForMainFrame == true) {
                    request.url?.let {
                        it.host?.let { host ->
                            if (isAllowedHost(host)) mShouldShowError = true
                        }
                    }
                }
            }

            // Ends a load: stops the spinner, hides the splash screen and shows or hides the error
            // overlay from the flag collected during the load.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                binding.appBarMain.contentMain.swiperefresh.isRefreshing = false
                binding.appBarMain.splashScreen.splashscreen.visibility = View.GONE
                showError(mShouldShowError, false)
            }

            // The spinner turns on for every page start, including ones not started by a pull.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                binding.appBarMain.contentMain.swiperefresh.isRefreshing = true
            }

            // mailto links are handed to an app chosen by the system; all other URLs stay in the
            // web view.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("mailto:")) {
                    try {
                        val intent: Intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        view.context.startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return true
                }
                return false
            }
        }

    /**
     * Client for the popup: keeps every navigation inside the popup and closes it once a sign-in
     * reaches an approval page.
     */
    private val mSubWebViewClient: WebViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return true
            }

            // Runs off the UI thread, so the close is posted to the UI thread.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest
            ): WebResourceResponse? {
                val url = request.url.toString()
                if (shouldClosePopup(url)) {
                    System.out.print(url)
                    if (mSubWebView != null) {
                        this@MainActivity.runOnUiThread {
                            closePopup()
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }

            // Checks again when a page finishes, covering approval pages that were not caught
            // during interception.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (shouldClosePopup(url!!)) {
                    if (mSubWebView != null) {
                        closePopup()
                    }
                }
            }
        }

    /**
     * Serves window requests from the main page by opening a single popup WebView over the
     * content.
     */
    private val mWebChromeClient: WebChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView,
                dialog: Boolean,
                userGesture: Boolean,
                resultMsg: Message,
            ): Boolean {
                // Only one popup at a time; returning false below refuses a window while one is
                // open.
                if (mSubWebView == null) {
                    mSubWebView = WebView(this@MainActivity)
                    mSubWebView?.webChromeClient = WebChromeClient()
                    mSubWebView?.settings?.userAgentString =
                        "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) " +
                                "AppleWebKit/537.36 (KHTML, like Gecko) " +
                                "Chrome/65.0.3325.181 Mobile Safari/537.36"
                    mSubWebView?.settings?.javaScriptEnabled = true
                    // File URLs may not reach other files or other origins from inside the popup.
                    mSubWebView?.settings?.setAllowFileAccessFromFileURLs(false)
                    mSubWebView?.settings?.setAllowUniversalAccessFromFileURLs(false)
                    mSubWebView?.webViewClient = mSubWebViewClient
                    mSubWebView?.settings?.javaScriptCanOpenWindowsAutomatically = true
                    mSubWebView?.settings?.setSupportMultipleWindows(true)
                    mSubWebView?.settings?.domStorageEnabled = true
                    mSubWebView?.isVerticalScrollBarEnabled = false
                    mSubWebView?.isHorizontalScrollBarEnabled = false
                    mSubWebView?.setPadding(0, 0, 0, 0)
                    // Initial scale 1 with overview mode and a wide viewport starts the page
                    // zoomed out to fit its width.
                    mSubWebView?.setInitialScale(1)
                    mSubWebView?.settings?.loadWithOverviewMode = true
                    mSubWebView?.settings?.useWideViewPort = true
                    mSubWebView?.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
                    mSubWebView?.isScrollbarFadingEnabled = false

                    // The popup fills the sub group, which becomes visible above the main content.
                    binding.appBarMain.contentMain.subGroup.addView(
                        mSubWebView,
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                    binding.appBarMain.contentMain.subGroup.visibility = View.VISIBLE
                    mSubWebView?.requestFocus()

                    (resultMsg.obj as WebView.WebViewTransport).webView = mSubWebView
                    // Handing the popup back through the transport message makes the requested
                    // window's content load in it.
                    resultMsg.sendToTarget()
                    // Pull-to-refresh is off while the popup is open; closePopup turns it back on.
                    binding.appBarMain.contentMain.swiperefresh.isEnabled = false
                    return true
                }
                return false
            }

            // Used both for the page's own window.close and for the native close button; the popup
            // is destroyed and its reference cleared.
            override fun onCloseWindow(window: WebView?) {
                closePopup(true)
                mSubWebView?.destroy()
                super.onCloseWindow(window)
            }
        }
}
