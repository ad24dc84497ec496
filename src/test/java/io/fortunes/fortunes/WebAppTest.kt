/*
 * Robolectric tests of MainActivity as host of the web app. They cover the URL it loads, the
 * splash and error screens, native menus filled from the page's login data, switches and links
 * that call back into the page, back handling and popups. Each test launches an activity and feeds
 * it WebView client callbacks, bridge calls or menu taps. It then checks the last loaded URL, the
 * last evaluated script, view visibility or the next started intent. Page errors are simulated by
 * calling the activity's WebViewClient directly, each followed by onPageFinished as a WebView
 * would.
 */
package io.fortunes.fortunes

import android.Manifest
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.datadog.android.Datadog
import com.datadog.android.rum.GlobalRum
import io.fortunes.fortunes.views.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebAppTest {
    /**
     * Root of the web app; every load adds ?v=3.4.1 to it.
     */
    private val home = "https://app.melodyhub.example/webapp/android"

    @After
    fun close() = finish()

    private fun MainActivity.content() = binding.appBarMain.contentMain
    private fun MainActivity.visible(view: View) = view.visibility == View.VISIBLE
    /**
     * Menu items are looked up by the hash code of their title. The same ids drive
     * performIdentifierAction in the tests below.
     */
    private fun MainActivity.leftSwitch(label: String) =
        binding.navViewLeft.menu.findItem(label.hashCode()).actionView as SwitchCompat
    /**
     * Which drawable resource the error screen shows, read back from the shadow drawable.
     */
    private fun MainActivity.errorImage() =
        shadowOf(findViewById<ImageView>(R.id.error_image_view).drawable).createdFromResId

    /**
     * Simulates an HTTP error response for url with the given status, then the page finishing. The
     * reason phrase stays fixed whatever the status.
     */
    private fun MainActivity.httpError(url: String, status: Int) {
        val request = mock(WebResourceRequest::class.java)
        `when`(request.url).thenReturn(Uri.parse(url))
        val response = WebResourceResponse("text/html", "utf-8", status, "Bad Gateway", null, null)
        page.webViewClient.onReceivedHttpError(webview, request, response)
        page.webViewClient.onPageFinished(webview, url)
    }

    /**
     * Simulates a failed host lookup on the main frame for url, followed by the page finishing.
     */
    private fun MainActivity.networkError(url: String) {
        val request = mock(WebResourceRequest::class.java)
        `when`(request.url).thenReturn(Uri.parse(url))
        `when`(request.isForMainFrame).thenReturn(true)
        val error = mock(WebResourceError::class.java)
        `when`(error.errorCode).thenReturn(WebViewClient.ERROR_HOST_LOOKUP)
        `when`(error.description).thenReturn("net::ERR_NAME_NOT_RESOLVED")
        page.webViewClient.onReceivedError(webview, request, error)
        page.webViewClient.onPageFinished(webview, url)
    }

    /** Draws frames, as the screen would, until the drawers' slide ends. */
    private fun MainActivity.settleDrawers() = repeat(40) { idle(16); binding.drawer.computeScroll() }

    private fun MainActivity.pullToRefresh() {
        // The refresh listener is held only in a private field, so reflection fetches it and
        // onRefresh stands in for a pull gesture. If the library renames the field, this helper
        // breaks.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(content().swiperefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun startSetsUpMonitoringLoadsTheWebAppAndHidesTheSplashWhenThePageFinishes() {
        // The Datadog and RUM stubs report setup once the activity starts. The splash stays until
        // the first onPageFinished, and no error screen shows after it.
        val activity = launch()
        assertTrue(Datadog.isInitialized() && GlobalRum.isRegistered())
        assertEquals("$home?v=3.4.1", activity.page.lastLoadedUrl)
        assertTrue(activity.visible(activity.binding.appBarMain.splashScreen.splashscreen))
        activity.page.webViewClient.onPageFinished(activity.webview, "$home?v=3.4.1")
        assertFalse(activity.visible(activity.binding.appBarMain.splashScreen.splashscreen))
        assertFalse(activity.visible(activity.content().errorGroup))
    }

    @Test
    fun loadKeepsAllowedHostsRewritesLinksAndAddsVersionAndTheme() {
        // In these cases an existing query keeps a=1 and gets &v=3.4.1, and /webapp/link/ paths
        // move under /webapp/android. A referring report gives report/r1/feed, and a url not on
        // the web app host falls back to home.
        assertEquals("https://app.melodyhub.example/webapp/android/feed?a=1&v=3.4.1",
            launch("url" to "/webapp/android/feed?a=1").page.lastLoadedUrl)
        assertEquals("$home/report/abc?v=3.4.1", launch("url" to "/webapp/link/report/abc").page.lastLoadedUrl)
        assertEquals("$home/report/r1/feed?v=3.4.1",
            launch("referring_report_uuid" to "r1").page.lastLoadedUrl)
        assertEquals("$home?v=3.4.1", launch("url" to "@other.example/webapp/android").page.lastLoadedUrl)
        // With the dark style saved, the next launch adds &theme=dark and turns on night mode.
        Prefs(RuntimeEnvironment.getApplication()).isDarkStyle = true
        assertEquals("$home?v=3.4.1&theme=dark", launch().page.lastLoadedUrl)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun offlineShowsTheNoInternetScreenAndLoadsNothing() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Clearing the active network's capabilities makes the device look offline before launch.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        val activity = launch()
        assertNull(activity.page.lastLoadedUrl)
        assertTrue(activity.visible(activity.content().errorGroup))
        assertEquals(R.drawable.error_internet, activity.errorImage())
    }

    @Test
    fun serverErrorsFromAllowedHostsShowTheServerScreenAndRefreshReloads() {
        val activity = launch()
        // A 503 from an unrelated host and a 404 from the web app itself leave the page showing. A
        // refresh then only asks the page to refresh itself.
        activity.httpError("https://other.example/a.js", 503)
        assertFalse(activity.visible(activity.content().errorGroup))
        activity.httpError("https://app.melodyhub.example/webapp/android", 404)
        assertFalse(activity.visible(activity.content().errorGroup))
        activity.pullToRefresh()
        assertEquals("window.refresh()", activity.lastScript)

        // A 502 from a subdomain of the web app host shows the server error image. From here a
        // pull or a pause and resume must reload home; each about:blank load resets the last
        // loaded URL so the reload can be seen.
        activity.httpError("https://cdn.app.melodyhub.example/a.js", 502)
        assertTrue(activity.visible(activity.content().errorGroup))
        assertEquals(R.drawable.error_server, activity.errorImage())
        activity.webview.loadUrl("about:blank")
        activity.pullToRefresh()
        assertEquals("$home?v=3.4.1", activity.page.lastLoadedUrl)
        activity.webview.loadUrl("about:blank")
        controller!!.pause().resume()
        assertEquals("$home?v=3.4.1", activity.page.lastLoadedUrl)

        // A finished page hides the error screen, and a main-frame network error shows it again.
        activity.page.webViewClient.onPageFinished(activity.webview, home)
        assertFalse(activity.visible(activity.content().errorGroup))
        activity.networkError("$home/feed")
        assertTrue(activity.visible(activity.content().errorGroup))
    }

    @Test
    fun navigationFillsHeadersAndMenusAndAShownBottomMenuUnlocksTheDrawers() {
        val activity = launch()
        // The drawers start locked closed and unlock only while the login data shows a bottom
        // menu.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.binding.drawer.getDrawerLockMode(GravityCompat.START))
        // After login the headers, the three menus and the red "new" marker on the first left item
        // are filled, and the page is asked for the notification state.
        activity.login()
        val header = activity.binding.navViewLeft.getHeaderView(0) as TextView
        assertEquals("Bob", header.text)
        assertEquals("Ann", (activity.binding.navViewRightTop.getHeaderView(0) as TextView).text)
        assertEquals(listOf("Menu", "Help"), activity.binding.navViewRightTop.menu.titles())
        assertEquals(listOf("Mail"), activity.binding.navViewRightBottom.menu.titles())
        val bottom = activity.content().bottomNavigation
        assertEquals(listOf("Home", "More"), bottom.menu.titles())
        assertEquals(R.drawable.ic_notification, shadowOf(bottom.menu.getItem(0).icon).createdFromResId)
        assertEquals(listOf("Settings", "Notifications", "Dark mode"), activity.binding.navViewLeft.menu.titles())
        val marker = activity.binding.navViewLeft.menu.getItem(0).actionView as TextView
        assertEquals("new" to android.graphics.Color.RED, marker.text.toString() to marker.currentTextColor)
        assertTrue(activity.visible(bottom))
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.binding.drawer.getDrawerLockMode(GravityCompat.START))
        assertEquals("window.getNotificationEnabled('onSubscriptionStateChanged')", activity.lastScript)

        // Empty navigation hides the bottom menu and locks the drawers again. A bottomNav given as
        // a string leaves only the two switch items in the left menu.
        activity.login("""{"leftNav":[],"context":{}}""")
        assertFalse(activity.visible(bottom))
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.binding.drawer.getDrawerLockMode(GravityCompat.START))
        activity.login("""{"bottomNav":"wrong"}""")
        assertEquals(listOf("Notifications", "Dark mode"), activity.binding.navViewLeft.menu.titles())
    }

    private fun android.view.Menu.titles() = (0 until size()).map { getItem(it).title.toString() }

    @Test
    fun menuTapsOpenDrawersOrTheBrowserOrTellThePage() {
        val activity = launch()
        activity.login()
        val drawer = activity.binding.drawer
        // Menu opens the start drawer, and More opens the end drawer while closing the start one.
        // Help and Mail start outside intents. Home tells the page to show its home screen and
        // closes both drawers.
        activity.binding.navViewRightTop.menu.performIdentifierAction("Menu".hashCode(), 0)
        activity.settleDrawers()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        activity.content().bottomNavigation.menu.performIdentifierAction("More".hashCode(), 0)
        activity.settleDrawers()
        assertTrue(drawer.isDrawerOpen(GravityCompat.END) && !drawer.isDrawerOpen(GravityCompat.START))
        activity.binding.navViewRightTop.menu.performIdentifierAction("Help".hashCode(), 0)
        assertEquals(Uri.parse("https://help.example/"), activity.nextStarted()!!.data)
        activity.binding.navViewRightBottom.menu.performIdentifierAction("Mail".hashCode(), 0)
        assertEquals("mailto", activity.nextStarted()!!.data!!.scheme)
        activity.content().bottomNavigation.menu.performIdentifierAction("Home".hashCode(), 0)
        activity.settleDrawers()
        assertEquals("window.setScreen('home')", activity.lastScript)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START) || drawer.isDrawerOpen(GravityCompat.END))
    }

    @Test
    fun notificationsSwitchFollowsThePageAndTellsIt() {
        val activity = launch()
        activity.login()
        // Turning on without the notification permission only asks for POST_NOTIFICATIONS. Once it
        // is granted, the same call checks the switch and tells the page to enable notifications.
        activity.bridge.onSubscriptionStateChanged("true")
        idle()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.bridge.onSubscriptionStateChanged("true")
        idle()
        val switch = activity.leftSwitch("Notifications")
        assertTrue(switch.isChecked)
        assertEquals("window.enableNotification('onGetNotificationCallback')", activity.lastScript)
        // Unchecking tells the page to disable them, and the page's answer makes the activity read
        // the state back.
        switch.isChecked = false
        idle()
        assertEquals("window.disableNotification('onGetNotificationCallback')", activity.lastScript)
        activity.bridge.onGetNotificationCallback("false")
        assertEquals("window.getNotificationEnabled('onSubscriptionStateChanged')", activity.lastScript)
    }

    @Test
    fun darkModeSwitchIsSavedAndSetsNightMode() {
        val activity = launch()
        activity.login()
        // The idle() after the change runs work it posted to the main looper before the preference
        // and night mode are checked.
        activity.leftSwitch("Dark mode").isChecked = true
        idle()
        assertTrue(Prefs(activity).isDarkStyle)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun externalLinksOutsideTheWebAppOpenTheBrowser() {
        val activity = launch()
        // A link inside the web app starts nothing, a link elsewhere opens a viewer, and text that
        // is not JSON is ignored.
        activity.bridge.onExternalLink("""{"link":"$home/feed"}""")
        assertNull(activity.nextStarted())
        activity.bridge.onExternalLink("""{"link":"https://news.example/a"}""")
        assertEquals(Uri.parse("https://news.example/a"), activity.nextStarted()!!.data)
        activity.bridge.onExternalLink("not a link")
        assertNull(activity.nextStarted())
    }

    @Test
    fun logoutClosesTheMenusAndTellsThePageAndFooterImagesOpenLinks() {
        val activity = launch()
        activity.login()
        val footer = activity.binding.navigationFooter
        // Logout hides the bottom menu and calls window.logout(). Each footer image then opens its
        // own address.
        footer.logoutButton.performClick()
        idle()
        assertFalse(activity.visible(activity.content().bottomNavigation))
        assertEquals("window.logout()", activity.lastScript)
        val links = listOf(footer.websiteImage to "https://app.melodyhub.example/",
            footer.facebookImage to "https://app.melodyhub.example/facebook",
            footer.instagramImage to "https://app.melodyhub.example/instagram",
            footer.twitterImage to "https://app.melodyhub.example/twitter",
            footer.discordImage to "https://app.melodyhub.example/discord")
        for ((image, url) in links) {
            image.performClick()
            idle()
            assertEquals(url, activity.nextStarted()!!.dataString)
        }
    }

    @Test
    fun backClosesDrawersThenGoesBackInThePage() {
        val activity = launch()
        activity.login()
        activity.binding.drawer.openDrawer(GravityCompat.END)
        activity.settleDrawers()
        assertTrue(activity.binding.drawer.isDrawerOpen(GravityCompat.END))
        // Back first closes an open drawer. With two web app entries in history it asks the page
        // to go back. Once the current entry is outside the web app, it calls the WebView's own
        // goBack instead.
        activity.onBackPressed()
        activity.settleDrawers()
        assertFalse(activity.binding.drawer.isDrawerOpen(GravityCompat.END))
        activity.page.pushEntryToHistory("$home/feed")
        activity.page.pushEntryToHistory("$home/feed/2")
        activity.onBackPressed()
        assertEquals("window.navigateBack()", activity.lastScript)
        activity.page.pushEntryToHistory("https://other.example/")
        activity.onBackPressed()
        assertEquals(1, activity.page.goBackInvocations)
    }

    @Test
    fun popupsOpenInASubWebViewThatClosesOnApprovalOrTheButton() {
        val activity = launch()
        val group = activity.content().subGroup
        fun open(): WebView {
            // Asks the chrome client for a new window through a WebViewTransport message. The
            // popup is expected as the last child of subGroup, which becomes visible.
            val message = Message.obtain(Handler(Looper.getMainLooper()), 0, activity.webview.WebViewTransport())
            assertTrue(activity.page.webChromeClient.onCreateWindow(activity.webview, false, true, message))
            assertTrue(activity.visible(group))
            return group.getChildAt(group.childCount - 1) as WebView
        }
        val popup = open()
        // The popup must not let file URLs read other files or other origins.
        assertFalse(popup.settings.allowFileAccessFromFileURLs || popup.settings.allowUniversalAccessFromFileURLs)
        // Finishing on the Google OAuth approval page closes the popup, as the close button does.
        // After the close only one child stays in the group.
        shadowOf(popup).webViewClient.onPageFinished(popup, "https://accounts.google.com/o/oauth2/approval/v2?x=1")
        assertFalse(activity.visible(group))
        open()
        activity.content().subCloseBtn.performClick()
        idle()
        assertFalse(activity.visible(group))
        assertEquals(1, group.childCount)
        // The main client keeps mailto links out of the WebView and starts an intent for them.
        assertTrue(activity.page.webViewClient.shouldOverrideUrlLoading(activity.webview, "mailto:team@melodyhub.example"))
        assertEquals("mailto:team@melodyhub.example", activity.nextStarted()!!.dataString)
    }
}
