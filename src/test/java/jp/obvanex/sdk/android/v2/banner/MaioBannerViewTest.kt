package jp.obvanex.sdk.android.v2.banner

import android.app.Activity
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import jp.obvanex.sdk.android.v2.R
import jp.obvanex.sdk.android.v2.banner.container.AdContainer
import jp.obvanex.sdk.android.v2.banner.container.StoreManager
import jp.obvanex.sdk.android.v2.errorcode.ErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/** Plays the ad page: sends native:// calls through the container's WebView client. */
@RunWith(RobolectricTestRunner::class)
class MaioBannerViewTest {
    private val events = mutableListOf<String>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val listener = object : MaioBannerListener {
        // Records whether the view already reports ready at the moment loaded fires.
        override fun loaded(ad: MaioBannerView) { events.add(if (ad.isReady()) "loaded" else "loaded, not ready") }
        override fun failedToLoad(ad: MaioBannerView, errorCode: Int) { events.add("failedToLoad $errorCode") }
        override fun failedToShow(ad: MaioBannerView, errorCode: Int) { events.add("failedToShow $errorCode") }
        override fun impression(ad: MaioBannerView) { events.add("impression") }
        override fun clicked(ad: MaioBannerView) { events.add("clicked") }
        override fun leftApplication(ad: MaioBannerView) { events.add("leftApplication") }
    }

    /**
     * A minimal WebResourceRequest; only the URL and the main-frame flag vary between calls.
     */
    private fun request(url: Uri, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = url
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun call(webView: WebView, json: String): String? {
        // URLEncoder writes spaces as +, which URI decoding leaves as +, so they are rewritten as
        // %20.
        val url = Uri.parse("native://call?" + URLEncoder.encode(json, "UTF-8").replace("+", "%20"))
        // Calling the client directly stands in for the page navigating, because no page script
        // runs in the WebView here.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(url))
        ShadowLooper.idleMainLooper()
        // This is the latest script the SDK evaluated, which may come from an earlier call if this
        // call sent nothing.
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun loadAsksPageAndReadyShowsBanner() {
        val view = MaioBannerView(activity, "Z1", MaioBannerSize(320, 50)).apply { listener = this@MaioBannerViewTest.listener }
        activity.setContentView(view)
        view.load(test = true)
        val container = view.getChildAt(0) as AdContainer
        // The container stays hidden until the page calls ready.
        assertEquals(View.GONE, container.visibility)
        val webView = container.getChildAt(0) as WebView

        // The page pulls the ad request, the app data and the device data by callback id, and each
        // answer calls window.miraibox.callback with that id and a JSON body.
        val request = call(webView, """{"method":"Miraibox.getAdRequest","callbackId":"1"}""")!!
        assertTrue(request, request.startsWith("window.miraibox.callback(1, {\"zoneId\":\"Z1\",\"test\":true"))
        assertTrue(call(webView, """{"method":"Miraibox.getApp","callbackId":"2"}""")!!.contains("\"bundleId\":\"jp.belbetia.cc2\""))
        assertTrue(call(webView, """{"method":"Miraibox.getDevice","callbackId":"3"}""")!!.contains("\"audioPorts\""))
        // Only ready raises a listener event here; the three data calls before it add nothing to
        // events.
        call(webView, """{"method":"Miraibox.ready"}""")
        assertEquals(listOf("loaded"), events)
        assertEquals(View.VISIBLE, container.visibility)
        assertTrue(view.isReady())
    }

    @Test
    fun pageEventsReachListener() {
        val view = MaioBannerView(activity, "Z1", MaioBannerSize(320, 50)).apply { listener = this@MaioBannerViewTest.listener }
        view.load()
        val webView = (view.getChildAt(0) as AdContainer).getChildAt(0) as WebView
        // An image of the page that fails to load does not fail the banner.
        shadowOf(webView).webViewClient.onReceivedError(webView, request(Uri.parse("https://cdn.example.org/a.png"), mainFrame = false),
            object : WebResourceError() {
                override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
                override fun getDescription() = "host lookup"
            })
        call(webView, """{"method":"Miraibox.ready"}""")
        call(webView, """{"method":"Miraibox.notifyImpression"}""")
        call(webView, """{"method":"Miraibox.notifyClicked"}""")
        // openUrl from the page raises leftApplication.
        call(webView, """{"method":"Miraibox.openUrl","args":{"url":"https://example.org/"}}""")
        val plainLink = Uri.parse("https://example.org/page")
        // A plain https link in the main frame is taken over by the client, which returns true,
        // and it raises a second leftApplication.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(plainLink)))
        ShadowLooper.idleMainLooper()
        // An exit with an error after loading reports failedToShow with the page's own code 5, not
        // failedToLoad.
        call(webView, """{"method":"Miraibox.exit","args":{"error":{"code":5,"message":"x"}}}""")
        // A method outside the handled set is answered on its callback with the invalidResponse
        // code.
        val unsupported = call(webView, """{"method":"Video.play","callbackId":"9"}""")!!
        assertTrue(unsupported, unsupported.contains("\"code\":${ErrorCode.invalidResponse.value}"))
        assertEquals(listOf("loaded", "impression", "clicked", "leftApplication", "leftApplication", "failedToShow 5"), events)
    }

    /** Idles the main looper until the page is sent the eventback, as the bridge sends it from its coroutines. */
    private fun awaitEventback(webView: WebView, eventbackId: String) {
        // Gives up after 5 seconds; the short sleep gives work running off the main thread time to
        // post its result before the next idle.
        val deadline = System.currentTimeMillis() + 5000
        while (shadowOf(webView).lastEvaluatedJavascript?.startsWith("window.miraibox.eventback($eventbackId,") != true) {
            assertTrue("no eventback $eventbackId", System.currentTimeMillis() < deadline)
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    @Test
    fun storeAndStateEventbacksReachPage() {
        val view = MaioBannerView(activity, "Z1", MaioBannerSize(320, 50))
        view.load()
        val webView = (view.getChildAt(0) as AdContainer).getChildAt(0) as WebView
        // loadStore answers with store id 0 as the first value after the callback id, and the
        // Store calls below use that id.
        assertTrue(call(webView, """{"method":"Miraibox.loadStore","args":{"appId":"com.example.game"},"callbackId":"1"}""")!!
            .startsWith("window.miraibox.callback(1, 0,"))
        call(webView, """{"method":"Store.onOpened","args":{"eventbackId":"11","args":{"storeId":0}}}""")
        call(webView, """{"method":"Store.show","args":{"storeId":0}}""")
        assertEquals("market://details?id=com.example.game", shadowOf(activity.application).nextStartedActivity.dataString)
        awaitEventback(webView, "11")

        // Each Miraibox.onX or Store call registers an eventback id, and the view call that
        // follows triggers it: pause for onLeave, resume for Store.onClosed, and window visibility
        // for onAppear and onDisappear.
        call(webView, """{"method":"Miraibox.onLeave","args":{"eventbackId":"12"}}""")
        view.pause()
        awaitEventback(webView, "12")
        call(webView, """{"method":"Store.onClosed","args":{"eventbackId":"14","args":{"storeId":0}}}""")
        view.resume()
        awaitEventback(webView, "14")
        // Although it is registered after resume, onEnter still receives eventback 13 without
        // another view call.
        call(webView, """{"method":"Miraibox.onEnter","args":{"eventbackId":"13"}}""")
        awaitEventback(webView, "13")

        call(webView, """{"method":"Miraibox.onAppear","args":{"eventbackId":"15"}}""")
        view.dispatchWindowVisibilityChanged(View.VISIBLE)
        awaitEventback(webView, "15")
        call(webView, """{"method":"Miraibox.onDisappear","args":{"eventbackId":"16"}}""")
        view.dispatchWindowVisibilityChanged(View.GONE)
        awaitEventback(webView, "16")

        // Without a store app the show fails quietly instead of crashing the app.
        val stores = StoreManager(activity, CoroutineScope(Dispatchers.Main))
        // checkActivities(true) makes Robolectric refuse intents that no activity resolves, as on
        // a device without a store app.
        shadowOf(activity.application).checkActivities(true)
        stores.showStore(stores.addStore("com.example.game"), view.getChildAt(0) as AdContainer)
        // No intent is recorded, and the refusal from startActivity does not escape showStore.
        assertEquals(null, shadowOf(activity.application).nextStartedActivity)
    }

    @Test
    fun destroyRemovesContainers() {
        val view = MaioBannerView(activity, "Z1", MaioBannerSize(320, 50)).apply { listener = this@MaioBannerViewTest.listener }
        activity.setContentView(view)
        view.load()
        val webView = (view.getChildAt(0) as AdContainer).getChildAt(0) as WebView
        view.destroy()
        // Idling the main looper 10 seconds ahead runs any delayed teardown before the checks.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(0, view.childCount)
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertEquals(null, view.zoneId)
        assertEquals(null, view.listener)
    }

    @Test
    fun loadFailuresLeaveNoContainer() {
        // This view is built with no zone id and no size. Its first load fails with zoneNotFound,
        // and after only the zone is set it fails with nullBannerSize; neither load adds a
        // container.
        val view = MaioBannerView(activity).apply { listener = this@MaioBannerViewTest.listener }
        view.load()
        view.zoneId = "Z1"
        view.load()
        assertEquals(0, view.childCount)

        // The XML attributes supply the zone and the size, and "320x50" is read as 320 by 50.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.zoneId, "Z1").addAttribute(R.attr.size, "320x50").build()
        val fromXml = MaioBannerView(activity, attrs).apply { listener = this@MaioBannerViewTest.listener }
        activity.setContentView(fromXml)
        val manager = activity.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // With no active network, load fails with noNetwork before any container is made; the
        // saved network info is put back afterwards.
        connectivity.setActiveNetworkInfo(null)
        fromXml.load()
        assertEquals(0, fromXml.childCount)
        connectivity.setActiveNetworkInfo(network)
        fromXml.load()
        val webView = (fromXml.getChildAt(0) as AdContainer).getChildAt(0) as WebView
        // An error exit from the page before ready fails the load with the page's own code 5 and
        // removes the container.
        call(webView, """{"method":"Miraibox.exit","args":{"error":{"code":5,"message":"x"}}}""")
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(0, fromXml.childCount)
        // The expected order is the SDK's codes for the three early checks, followed by the page's
        // own code.
        assertEquals(listOf(ErrorCode.zoneNotFound, ErrorCode.nullBannerSize, ErrorCode.noNetwork).map { "failedToLoad ${it.value}" } + "failedToLoad 5", events)
    }
}
