/*
 * Connects an ad banner's WebView page to native Android code in both directions. The page sends
 * requests by navigating to "native" scheme URLs, which handleUrlRequest decodes and processMethod
 * dispatches to getters, listener notifications, or store and lifecycle handlers. Native code
 * answers by evaluating JavaScript on the page through sendCallback, sendEventback and startAd,
 * always passing JSON text built with org.json, with geometry in dp. Several handlers launch
 * coroutines in the supplied scope that keep collecting visibility, activity or store event flows,
 * and push an eventback each time the watched condition holds. Stores loaded by the page are kept
 * in a list, and a store's index in that list is the store id the page uses afterwards.
 */
package jp.obvanex.sdk.android.v2.banner.container

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.webkit.WebView
import jp.obvanex.sdk.android.v2.ContextWrapper
import jp.obvanex.sdk.android.v2.Logger
import jp.obvanex.sdk.android.v2.Version
import jp.obvanex.sdk.android.v2.appinformation.AppInformation
import jp.obvanex.sdk.android.v2.appinformation.PackageMgrProvider
import jp.obvanex.sdk.android.v2.banner.BannerAdError
import jp.obvanex.sdk.android.v2.banner.BannerAdRequest
import jp.obvanex.sdk.android.v2.device.AudioProvider
import jp.obvanex.sdk.android.v2.device.BuildProvider
import jp.obvanex.sdk.android.v2.device.CarrierProvider
import jp.obvanex.sdk.android.v2.device.Device
import jp.obvanex.sdk.android.v2.device.DisplayProvider
import jp.obvanex.sdk.android.v2.device.IfaProvider
import jp.obvanex.sdk.android.v2.device.NetworkConnectionProvider
import jp.obvanex.sdk.android.v2.errorcode.ErrorCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridges one ad container. visibleState and activeState drive the appear, disappear, enter and
 * leave eventbacks, and coroutineScope owns every watcher launched here, so cancelling that scope
 * is what stops them.
 */
class RealBannerWebViewBridge(
    private val context: Context,
    private val bannerAdRequest: BannerAdRequest,
    private val visibleState: StateFlow<Boolean>,
    private val activeState: StateFlow<Boolean>,
    private val adContainer: AdContainer,
    private val coroutineScope: CoroutineScope,
) : BannerWebViewBridge {
    /**
     * One decoded native call as received from the page, appended to methodCalls before it is
     * dispatched.
     */
    data class MethodCall(
        val webView: WebView,
        val method: String,
        val args: JSONObject?,
    )

    data class CallbackCall(
        val webView: WebView,
        val callbackId: String,
        val result: String?,
        val error: BannerAdError?,
    )

    data class EventbackCall(
        val webView: WebView,
        val eventbackId: String,
        val result: String?,
        val error: BannerAdError?,
    )

    /**
     * Parsed form of a page request; a null callbackId means the page gets no callback at all.
     */
    private data class SdkRequest(
        val method: String,
        val args: JSONObject?,
        val callbackId: String?,
    )

    private enum class StoreEvent {
        opened,
        closed,
    }

    /**
     * A store entry created by loadStore. events has no replay, so an opened or closed event
     * emitted while no collector is subscribed is dropped.
     */
    private data class Store(
        val appId: String,
    ) {
        val events = MutableSharedFlow<StoreEvent>()
    }

    data class MockResponse(
        val result: String? = null,
        val error: BannerAdError? = null,
        val handler: ((Any?) -> Any?)? = null,
    )

    /**
     * Every native call decoded by handleUrlRequest is appended here in arrival order, unknown
     * methods included; nothing in this class removes entries.
     */
    val methodCalls = mutableListOf<MethodCall>()
    /**
     * A store's position in this list is the store id returned to the page by loadStore and later
     * passed to show, onOpened and onClosed.
     */
    private val _stores = mutableListOf<Store>()

    /**
     * Listener for the events from the Web View.
     */
    private var _listener: BannerWebViewBridge.BannerEventListener? = null
    /**
     * Replaces any earlier listener. Notifications that arrive before a listener is set are
     * dropped, because every notification uses a safe call.
     */
    override fun setEventListener(listener: BannerWebViewBridge.BannerEventListener) {
        this._listener = listener
    }

    /**
     * Called by handleReady right after onLoad, so the page is started only once the listener has
     * heard of the load.
     */
    override fun startAd(webView: WebView) {
        val js = "window.miraibox.startAd()"
        webView.evaluateJavascript(js, null)
    }

    override fun sendCallback(
        webView: WebView,
        callbackId: String,
        result: String?,
        error: BannerAdError?
    ) {
        // The error becomes a JSON object literal. With no error, the template renders the word
        // null, and a null result renders as null too, so the page always receives three
        // arguments.
        val errorJson = if (error != null) toJson(error) else null
        // result is inserted unquoted, so it must already be JSON text, which is what the getters
        // in this class produce.
        val js = "window.miraibox.callback($callbackId, $result, $errorJson)"
        webView.evaluateJavascript(js, null)
    }

    override fun sendEventback(
        webView: WebView,
        eventbackId: String,
        result: String?,
        error: BannerAdError?
    ) {
        // Same argument layout as sendCallback, but routed to the page's eventback function, which
        // the watchers may call many times for one eventbackId.
        val errorJson = if (error != null) toJson(error) else null
        val js = "window.miraibox.eventback($eventbackId, $result, $errorJson)"
        webView.evaluateJavascript(js, null)
    }

    /**
     * Returns true when the URL was consumed here and false otherwise. Any exception in parsing,
     * dispatch or starting an activity is swallowed and also yields false.
     */
    override fun handleUrlRequest(webView: WebView, url: Uri): Boolean {
        try {
            when (url.scheme) {
                "native" -> {
                    // Extract method from the URL query.

                    val query = JSONArray(url.queryParameterNames.toString()).getJSONObject(0)

                    // method is required; without it a JSON exception makes the URL fall through
                    // to false. args and callbackId are optional.
                    val methodName = query.getString("method")
                    val methodArgs = query.optJSONObject("args")
                    val callbackId = query.optNullableString("callbackId")

                    // Recorded before dispatch, so a call that fails later is still listed.
                    methodCalls.add(MethodCall(webView, methodName, methodArgs))
                    processMethod(webView, methodName, methodArgs, callbackId)
                    return true
                }

                "http", "https" -> {
                    Logger.debug("Call http: $url")
                    // Opens ordinary links in an external activity instead of the WebView, then
                    // reports that the user left the app. If no activity can handle the link, the
                    // exception is swallowed and the method returns false.
                    val intent = Intent(Intent.ACTION_VIEW, url)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                    _listener?.onLeftApplication(adContainer)
                    return true
                }

                else -> {
                    // Other schemes are only logged and handed back through the false result.
                    Logger.debug("Call url: $url")
                }
            }
        } catch (_: Exception) {
        }

        return false
    }

    /**
     * Runs one page request and answers it at most once through sendCallback. The lifecycle and
     * store event handlers only register watchers here, so their callback confirms the
     * registration, not the event itself.
     */
    private fun processMethod(
        webView: WebView,
        methodName: String,
        args: JSONObject?,
        callbackId: String?,
    ) {
        val sdkRequest = SdkRequest(
            method = methodName,
            args = args,
            callbackId = callbackId,
        )

        // Methods that only notify the listener leave both values null, so the callback still
        // fires with null and null as an acknowledgement.
        var result: String? = null
        var error: BannerAdError? = null
        try {
            // Read before dispatch so each lifecycle and store event handler can reject a missing
            // id by throwing, which turns into an error callback.
            val eventbackId = sdkRequest.args?.optNullableString("eventbackId")
            when (sdkRequest.method) {
                "Miraibox.getAdRequest" -> {
                    result = getAdRequestInfo()
                }

                "Miraibox.getApp" -> {
                    result = getAppInfo()
                }

                "Miraibox.getDevice" -> {
                    result = getDeviceInfo()
                }

                "Miraibox.getGeometry" -> {
                    result = getGeometryInfo(webView)
                }

                "Miraibox.getSdkVersion" -> {
                    result = getVersionInfo()
                }

                "Miraibox.ready" -> {
                    handleReady(webView)
                }

                "Miraibox.showCloseButton" -> {
                    // No action for native.
                }

                "Miraibox.notifyImpression" -> {
                    handleNotifyImpression(sdkRequest.args)
                }

                "Miraibox.notifyClicked" -> {
                    handleNotifyClick(sdkRequest.args)
                }

                "Miraibox.notifyReward" -> {
                    handleNotifyReward(sdkRequest.args)
                }

                "Miraibox.openUrl" -> {
                    handleOpenUrl(sdkRequest.args)
                }

                "Miraibox.onAppear" -> {
                    // Send message and wait.
                    handleOnAppear(eventbackId, webView)
                }

                "Miraibox.onDisappear" -> {
                    // Send message and wait.
                    handleOnDisappear(eventbackId, webView)
                }

                "Miraibox.onEnter" -> {
                    // Send message and wait.
                    handleOnEnter(eventbackId, webView)
                }

                "Miraibox.onLeave" -> {
                    // Send message and wait.

                    handleOnLeave(eventbackId, webView)
                }

                "Miraibox.exit" -> {
                    handleExit(sdkRequest.args)
                }

                "Miraibox.loadStore" -> {
                    // The returned index string becomes the callback result; for example, the
                    // first store loaded gets "0" and the second gets "1".
                    result = handleLoadStore(sdkRequest, result)
                }

                "Store.onClosed" -> {
                    // Null args skip registration silently, and the callback then reports success.
                    sdkRequest.args?.let { handleCloseStore(eventbackId, it, webView) }
                }

                "Store.onOpened" -> {
                    sdkRequest.args?.let { handleOpenStore(eventbackId, it, webView) }
                }

                "Store.show" -> {
                    // An unknown store id or a missing store app throws into the catch below and
                    // reaches the page as an error callback.
                    handleShowStore(sdkRequest)
                }

                else -> {
                    // Recognized but unsupported methods get an explicit error callback. Any other
                    // name returns early, with no callback even when a callbackId was given.
                    when (methodName) {
                        "Miraibox.loadVideo",
                        "Miraibox.loadPlayable",
                        "Video.getDuration",
                        "Video.getMuted",
                        "Video.onEnded",
                        "Video.onFailed",
                        "Video.onPaused",
                        "Video.onPlayed",
                        "Video.onTimeUpdated",
                        "Video.pause",
                        "Video.play",
                        "Video.rewind",
                        "Video.setMuted",
                        "Playable.onNotifyClose",
                        "Playable.onRequestNativeAPI",
                        "Playable.bringToBack",
                        "Playable.bringToFront",
                        "Playable.evaluateScript",
                        "Playable.showCloseButton",
                        "Playable.start" -> {
                            val errorCode = ErrorCode.invalidResponse.value
                            val errorMessage = "$methodName is not supported."
                            error = BannerAdError(errorCode, errorMessage)
                        }

                        // Unknown methods get no callback.
                        else -> return
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception becomes an unknown error, including JSON lookups for missing keys and
            // index errors for bad store ids. Its message falls back to the exception class name.
            val errorCode = ErrorCode.unknown.value
            val errorMessage = e.message ?: e.javaClass.simpleName
            error = BannerAdError(errorCode, errorMessage)
        }

        // Without a callbackId, both result and error are discarded.
        if (sdkRequest.callbackId != null) {
            sendCallback(webView, sdkRequest.callbackId, result, error)
        }
    }

    /**
     * Throws when args is null or lacks appId. Loading the same appId twice creates two separate
     * store ids.
     */
    private fun handleLoadStore(sdkRequest: SdkRequest, result: String?): String? {
        this._stores.add(
            Store(
                appId = sdkRequest.args!!.getString("appId")
            )
        )
        // Index of the entry just added, which is the id that show and the event handlers look up.
        return (this._stores.size - 1).toString()
    }

    private fun handleCloseStore(
        eventbackId: String?,
        callbackArgs: JSONObject,
        webView: WebView
    ) {
        // The exception is caught by processMethod and reported through the callback.
        if (eventbackId == null) {
            throw IllegalArgumentException("eventbackId cannot be null.")
        }

        // Here the store id sits one level deeper, under an inner args object, while show reads
        // storeId directly. An id outside the list throws before any watcher starts.
        val store = this._stores[callbackArgs.getJSONObject("args").getInt("storeId")]
        // The collector never finishes on its own, so every closed event for this store produces
        // an eventback until the scope is cancelled; registering twice yields two eventbacks per
        // event.
        coroutineScope.launch(Dispatchers.Main) {
            store.events.collect { event ->
                if (event == StoreEvent.closed) {
                    sendEventback(
                        webView = webView,
                        eventbackId = eventbackId,
                        result = null,
                        error = null,
                    )
                }
            }
        }
    }

    private fun handleOpenStore(eventbackId: String?, callbackArgs: JSONObject, webView: WebView) {
        if (eventbackId == null) {
            throw IllegalArgumentException("eventbackId cannot be null.")
        }

        // Mirrors handleCloseStore but reacts to opened events. Because events has no replay, only
        // watchers registered before show emits opened will see it.
        val store = this._stores[callbackArgs.getJSONObject("args").getInt("storeId")]
        coroutineScope.launch(Dispatchers.Main) {
            store.events.collect { event ->
                if (event == StoreEvent.opened) {
                    sendEventback(
                        webView = webView,
                        eventbackId = eventbackId,
                        result = null,
                        error = null,
                    )
                }
            }
        }
    }

    private fun handleOnEnter(
        eventbackId: String?,
        webView: WebView
    ) {
        if (eventbackId == null) {
            throw IllegalArgumentException("eventbackId cannot be null.")
        }

        // A StateFlow hands its current value to a new collector first, so if the app is already
        // active the eventback fires at once, then again on each later change back to true.
        coroutineScope.launch(Dispatchers.Main) {
            activeState.collect { isActive ->
                if (isActive) {
                    sendEventback(
                        webView = webView,
                        eventbackId = eventbackId,
                        result = null,
                        error = null
                    )
                }
            }
        }
    }

    private fun handleOnLeave(
        eventbackId: String?,
        webView: WebView
    ) {
        if (eventbackId == null) {
            throw IllegalArgumentException("eventbackId cannot be null.")
        }

        // Fires at once when the app is already inactive, and again on every later change to
        // inactive, for as long as the scope lives.
        coroutineScope.launch(Dispatchers.Main) {
            activeState.collect { isActive ->
                if (!isActive) {
                    sendEventback(
                        webView = webView,
                        eventbackId = eventbackId,
                        result = null,
                        error = null
                    )
                }
            }
        }
    }

    private fun handleOnDisappear(
        eventbackId: String?,
        webView: WebView
    ) {
        if (eventbackId == null) {
            throw IllegalArgumentException("eventbackId cannot be null.")
        }

        // Watches visibleState rather than activeState, and fires immediately if the banner is
        // currently hidden.
        coroutineScope.launch(Dispatchers.Main) {
            visibleState.collect { isVisible ->
                if (!isVisible) {
                    sendEventback(
                        webView = webView,
                        eventbackId = eventbackId,
                        result = null,
                        error = null,
                    )
                }
            }
        }
    }

    private fun handleOnAppear(eventbackId: String?, webView: WebView) {
        if (eventbackId == null) {
            throw IllegalArgumentException("eventbackId cannot be null.")
        }

        // Fires immediately if the banner is currently visible, then on every later return to
        // visible.
        coroutineScope.launch(Dispatchers.Main) {
            visibleState.collect { isVisible ->
                if (isVisible) {
                    sendEventback(
                        webView = webView,
                        eventbackId = eventbackId,
                        result = null,
                        error = null,
                    )
                }
            }
        }
    }

    /**
     * Missing args is a silent no-op. A missing url key, or no activity for the URL, throws and
     * becomes an error callback, and in that case onLeftApplication is not reported.
     */
    private fun handleOpenUrl(args: JSONObject?) {
        if (args == null) {
            return
        }

        val url = args.getString("url")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
        _listener?.onLeftApplication(adContainer)
    }

    private fun handleExit(args: JSONObject?) {
        // When args is present, it must hold an error object with an integer code and a string
        // message; without the error key, exit ends in an error callback and neither onFinish nor
        // onFailed is called.
        val error = if (args != null) {
            val errorJson = args.getJSONObject("error")
            val code = errorJson.getInt("code")
            val message = errorJson.getString("message")
            BannerAdError(code, message)
        } else {
            null
        }
        // No args means a normal finish. A parsed error means failure, reported to the listener
        // with the page's own code and message.
        when (error) {
            null -> {
                _listener?.onFinish(adContainer)
            }

            else -> {
                _listener?.onFailed(adContainer, error)
            }
        }
    }

    private fun handleReady(webView: WebView) {
        _listener?.onLoad(adContainer)
        startAd(webView)
    }

    private fun handleNotifyReward(args: JSONObject?) {
        if (args == null) {
            return
        }
        // A missing rewardData or value yields an empty string instead of skipping the reward;
        // only null args skips it.
        val value = args.optJSONObject("rewardData")?.optNullableString("value") ?: ""
        _listener?.onReward(
            adContainer,
            value
        )
    }

    /**
     * args is ignored; each click request notifies the listener once.
     */
    private fun handleNotifyClick(args: JSONObject?) {
        _listener?.onClick(adContainer)
    }

    private fun handleNotifyImpression(args: JSONObject?) {
        _listener?.onImpression(adContainer)
    }

    private fun handleShowStore(sdkRequest: SdkRequest) {
        // storeId is read straight from args here. Null args, a missing key or an out-of-range id
        // throws.
        val storeId = sdkRequest.args!!.getInt("storeId")
        val store = this._stores[storeId]
        val storeActivityIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=${store.appId}")
        )
        // Needed because the context may not be an activity.
        storeActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Emit "closed" once the app has gone inactive and become active again.
        val closeWatcher = coroutineScope.launch {
            // First waits for an inactive value, then for an active one. Each first call returns
            // at once if the current value already matches, so a watcher started while the app is
            // inactive emits closed as soon as the app is active again.
            activeState.first { it == false }
            activeState.first { it == true }
            store.events.emit(
                StoreEvent.closed
            )
        }
        try {
            // Started only after the watcher is launched, so the watcher is already waiting when
            // the activity state changes.
            context.startActivity(storeActivityIntent)
        } catch (e: ActivityNotFoundException) {
            // No store app opened, so no "closed" follows; the page gets the error.
            closeWatcher.cancel()
            throw e
        }

        // Notify "open" event when this activity opens.
        coroutineScope.launch {
            // Reaches only onOpened watchers already collecting this store's events; with none
            // subscribed, the event is dropped.
            store.events.emit(
                StoreEvent.opened
            )
        }
        _listener?.onLeftApplication(adContainer)
    }

    /**
     * When size or bidData is null, org.json removes that key, so the page sees the field as
     * absent rather than null.
     */
    private fun getAdRequestInfo(): String {
        val adRequestJson = JSONObject()

        adRequestJson.put("zoneId", bannerAdRequest.zoneId)
        adRequestJson.put("test", bannerAdRequest.test)

        val sizeJson = bannerAdRequest.size?.let {
            JSONObject().apply {
                put("width", it.width)
                put("height", it.height)
            }
        }
        adRequestJson.put("size", sizeJson)
        adRequestJson.put("bidData", bannerAdRequest.bidData)

        return adRequestJson.toString()
    }

    private fun getAppInfo(): String {
        val appInfo = JSONObject()
        // sdkVer repeats the four fields getVersionInfo returns, nested beside the app's bundle id
        // and version.
        val version = Version.getInstance()
        val provider = PackageMgrProvider(ContextWrapper(context))
        val appInformation = AppInformation(
            version.toString(),
            provider.packageInfo
        )

        appInfo.put("bundleId", appInformation.bundleName)
        appInfo.put("ver", appInformation.version)

        val sdkVer = JSONObject()
        sdkVer.put("major", version.major)
        sdkVer.put("minor", version.minor)
        sdkVer.put("patch", version.patch)
        sdkVer.put("preRelease", version.preRelease)
        appInfo.put("sdkVer", sdkVer)

        return appInfo.toString()
    }

    private fun getDeviceInfo(): String {
        val contextWrapper = ContextWrapper(context)
        val buildProvider = BuildProvider()
        val carrierProvider = CarrierProvider(contextWrapper)
        val displayProvider = DisplayProvider(contextWrapper)
        val ifaProvider = IfaProvider(contextWrapper)
        val audioProvider = AudioProvider(contextWrapper)
        val networkProvider = NetworkConnectionProvider(contextWrapper)
        // Every provider is built anew on each call, so the result reflects device state at
        // request time.
        val device = Device(
            buildProvider.build,
            carrierProvider.carrier,
            displayProvider.display,
            ifaProvider.ifa,
            audioProvider.audio,
            networkProvider.networkType,
        )

        // <Simple properties>
        val json = JSONObject(device.deviceInfoBean())

        // <Carriers>
        // Example:
        // [
        //    {
        //      "carrierName": "",
        //      "isUsing": true,
        //      "mcc": "",
        //      "mnc": ""
        //    }
        // ]
        val carriersJson = JSONArray()
        // Carriers and audio ports are added as arrays next to the flat fields taken from
        // deviceInfoBean.
        device.carrier.forEach { carrier ->
            val carrierJson = JSONObject()
            carrierJson.put("carrierName", carrier.carrierName)
            carrierJson.put("mcc", carrier.mcc)
            carrierJson.put("mnc", carrier.mnc)
            carrierJson.put("isUsing", carrier.isUsing)
            carriersJson.put(carrierJson)
        }
        json.put("carriers", carriersJson)

        // <Audio ports>
        // Example:
        // [
        //   {
        //     "value": 0,
        //   }
        // ]
        val audioPortsJson = JSONArray()
        device.audio.forEach { audio ->
            val audioJson = JSONObject()
            audioJson.put("value", audio.value)
            audioPortsJson.put(audioJson)
        }
        json.put("audioPorts", audioPortsJson)

        return json.toString()
    }

    private fun getGeometryInfo(webView: WebView): String {
        val geometryJson = JSONObject()

        // <Geometry>
        // Example:
        // {
        //    "geometry": {"height": 140, "width": 300, "x": 24, "y": 22},
        //    "onScreenGeometry": {"height": 140, "width": 300, "x": 24, "y": 22},
        //    "viewport": {"width": width, "height": height}
        // }

        // Get location in the window.

        val viewGeometryJson = JSONObject()

        val locationInWindowArray = IntArray(2)
        // The position is relative to the window, not the screen, and is converted with pxToDp
        // like every other value here.
        webView.getLocationInWindow(locationInWindowArray)

        viewGeometryJson.put("x", pxToDp(locationInWindowArray[0]))
        viewGeometryJson.put("y", pxToDp(locationInWindowArray[1]))
        viewGeometryJson.put("width", pxToDp(webView.width))
        viewGeometryJson.put("height", pxToDp(webView.height))

        geometryJson.put("geometry", viewGeometryJson)

        //  Get visible region on the screen.
        val onScreenGeometryJson = JSONObject()

        var rect = Rect()
        // A view with no visible part reports false, and the on-screen region is then reported as
        // all zeros.
        if (!webView.getGlobalVisibleRect(rect)) {
            rect = Rect(0, 0, 0, 0)
        }
        onScreenGeometryJson.put("x", pxToDp(rect.left))
        onScreenGeometryJson.put("y", pxToDp(rect.top))
        onScreenGeometryJson.put("width", pxToDp(rect.width()))
        onScreenGeometryJson.put("height", pxToDp(rect.height()))

        geometryJson.put("onScreenGeometry", onScreenGeometryJson)

        // Resolution of the device. Not size of the window.
        val viewPortJson = JSONObject()
        val displayProvider = DisplayProvider(ContextWrapper(context))
        val display = displayProvider.display
        // Converted with the same density as the view values, so all three objects share one unit.
        viewPortJson.put("width", pxToDp(display.displayWidth))
        viewPortJson.put("height", pxToDp(display.displayHeight))
        geometryJson.put("viewport", viewPortJson)

        return geometryJson.toString()
    }

    private fun getVersionInfo(): String {
        val version = Version.getInstance()

        val versionJson = JSONObject()
        versionJson.put("major", version.major)
        versionJson.put("minor", version.minor)
        versionJson.put("patch", version.patch)
        versionJson.put("preRelease", version.preRelease)

        return versionJson.toString()
    }

    /**
     * Produces the object literal with code and message that sendCallback and sendEventback insert
     * as the third argument.
     */
    private fun toJson(error: BannerAdError): String {
        val json = JSONObject()
        json.put("code", error.code)
        json.put("message", error.message)
        return json.toString()
    }

    /**
     * Divides by the display density and truncates instead of rounding; for example, 300 px at
     * density 2.75 gives 109.09, which becomes 109.
     */
    private fun pxToDp(px: Int): Int {
        val density = this.context.resources.displayMetrics.density
        return (px / density).toInt()
    }
}
