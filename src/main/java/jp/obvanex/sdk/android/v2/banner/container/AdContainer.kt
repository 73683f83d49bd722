/*
 * A FrameLayout that hosts a WebView showing the banner page and passes the events of a
 * RealBannerWebViewBridge on to the app's BannerAdListener. Construction runs in declaration
 * order: the WebView and a coroutine scope are created, the scope is handed to the bridge, the
 * bridge gets an event listener, and then the WebView is set up and starts loading. Navigation
 * requests from the page go through InnerWebViewClient to the bridge's handleUrlRequest, and
 * network errors of the page itself are reported to the listener at most once. destroy cancels the
 * scope shared with the bridge, then tears down the WebView on the main thread.
 */
package jp.obvanex.sdk.android.v2.banner.container

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import jp.obvanex.sdk.android.v2.Logger
import jp.obvanex.sdk.android.v2.banner.BannerAdError
import jp.obvanex.sdk.android.v2.banner.BannerAdListener
import jp.obvanex.sdk.android.v2.banner.BannerAdRequest
import jp.obvanex.sdk.android.v2.errorcode.ErrorCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * バナー広告のViewです。
 *
 * @property bannerAdRequest バナー広告のリクエストです。
 */
@SuppressLint("ViewConstructor")
class AdContainer internal constructor(context: Context,
                                       val bannerAdRequest: BannerAdRequest,
                                       private val _visible: StateFlow<Boolean>,
                                       internal val _active: StateFlow<Boolean>,
                                       private val _listener: BannerAdListener) : FrameLayout(context) {
    /**
     * ロード済みか否かを示す値です。
     */
    var isLoaded : Boolean = false
        /**
         * Set to true only by the bridge's onLoad callback and never set back to false, so it
         * stays true once the page reports a load.
         */
        private set

    /**
     * WebViewのインスタンスです。
     */
    private val _webView: WebView = WebView(context)

    /**
     * バナー広告コンテナ用のCoroutineScopeです。
     */
    private val _scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * BannerWebViewBridgeのインスタンスです。
     */
    private val webViewBridge: RealBannerWebViewBridge = RealBannerWebViewBridge(context, bannerAdRequest, _visible, _active, this, _scope)

    /**
     * BannerWebViewBridgeからのイベント通知を処理します。
     */
    init {
        // The listener is registered before the second init block starts loading, so any URL
        // request the page sends to the bridge already finds it.
        webViewBridge.setEventListener(object : BannerWebViewBridge.BannerEventListener {
            override fun onLoad(container: AdContainer) {
                // The flag changes before the app listener runs, so a listener that queries the
                // container during onLoad already sees it as loaded.
                isLoaded = true
                _listener.onLoad(container)
            }
            // Each callback other than onLoad is passed on unchanged. A bridge failure does not
            // set isErrorNotified, so a WebView network error can still be reported after it.
            override fun onFailed(container: AdContainer, error: BannerAdError) {
                _listener.onFailed(container, error)
            }
            override fun onImpression(container: AdContainer) {
                _listener.onImpression(container)
            }
            override fun onClick(container: AdContainer) {
                _listener.onClick(container)
            }
            override fun onFinish(container: AdContainer) {
                _listener.onFinish(container)
            }
            override fun onLeftApplication(container: AdContainer) {
                _listener.onLeftApplication(container)
            }
            override fun onReward(container: AdContainer, reward: String) {
                _listener.onReward(container, reward)
            }
        })
    }

    /**
     * エラーが通知されたか否かを示す値です。
     */
    private var isErrorNotified: Boolean = false

    /**
     * WebViewの初期化を行います。
     */
    init {
        // isErrorNotified is declared between the two init blocks, so its initializer has already
        // run when this block starts.
        Logger.debug("AdContainer constructor")
        // 透過设定
        _webView.setBackgroundColor(Color.TRANSPARENT)
        // 設定の追加
        _webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }
        // クライアントの設定
        _webView.webChromeClient = object : WebChromeClient() {}
        // InnerWebViewClient is an inner class, so it reads this container's isErrorNotified,
        // _listener and webViewBridge directly.
        _webView.webViewClient = InnerWebViewClient()
        this.addView(_webView)

        // The flag is cleared before loading so that the first main-frame network error of this
        // load can be reported.
        isErrorNotified = false
        val url : String = ("https://res-creatives.ad-vendor.example/ad/v1/platform/android"
                + "/android-banner.html")
        // Loading begins as soon as the container is constructed, and its errors arrive later
        // through InnerWebViewClient.
        _webView.loadUrl(url)
        Logger.debug("Start loading: " + _webView.url)
    }

    /**
     * コンテナを破棄します。
     */
    fun destroy() {
        // スコープを破棄します。
        _scope.cancel()
        // The scope is cancelled first. Removing and destroying the WebView are posted to the
        // main thread's queue, so they run after the current work even when the container is
        // no longer attached to a window.
        Handler(Looper.getMainLooper()).post {
            // The WebView is detached from this layout before destroy is called on it.
            this.removeAllViews()
            _webView.destroy()
        }
    }

    /**
     * AdWebViewClient実装
     */
    private inner class InnerWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            Logger.debug("Loading started: " + url)
        }
        override fun onPageFinished(view: WebView, url: String) {
            Logger.debug("Loading finished: " + url)
        }
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?,
                                      error: WebResourceError?) {
            // A null error is ignored completely and is not logged.
            if(error != null) {
                Logger.error("Receive error: " + error.errorCode + ", "
                                                + error.description)
                // Only the first timeout, host-lookup or connect error of the page itself is
                // reported through onFailed. Any other error, or one of a subresource, is only
                // logged, with no failure callback.
                if (!isErrorNotified && request?.isForMainFrame == true) {
                    // For example, ERROR_TIMEOUT becomes ErrorCode.networkTimeout, while
                    // ERROR_HOST_LOOKUP and ERROR_CONNECT become abortedDownload. A main-frame
                    // ERROR_FILE_NOT_FOUND is only logged and leaves the flag false, so a later
                    // timeout is still reported.
                    if (error.errorCode == ERROR_TIMEOUT) {
                        with(ErrorCode.networkTimeout) {
                            this@AdContainer._listener.onFailed(
                                this@AdContainer, BannerAdError(this.value, this.toString()))
                            // The flag is set only after the listener returns, so a listener that
                            // throws leaves it false.
                            isErrorNotified = true
                        }
                    } else if (error.errorCode == ERROR_HOST_LOOKUP || error.errorCode == ERROR_CONNECT) {
                        with(ErrorCode.abortedDownload) {
                            this@AdContainer._listener.onFailed(
                                this@AdContainer, BannerAdError(this.value, this.toString()))
                            isErrorNotified = true
                        }
                    }
                }
            }
        }
        override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest?): Boolean {
            val url: Uri? = request?.url
            // Returning false for a missing URL lets the WebView load the request itself.
            // Otherwise the bridge's result decides, where true means the WebView does not
            // navigate.
            if (url == null) return false
            Log.d("CONSOLE", "\ncall url: " + url)
            // Bridgeに処理を委譲する
            return webViewBridge.handleUrlRequest(webView, url)
        }

        // ストアを格納します。
        private val _stores: MutableList<Store> = mutableListOf()
    }

    /**
     * SDKへのリクエストを示したデータクラスです。
     */
    private data class SdkRequest(val method: String, val args: JSONObject?, val callbackId: String?)

    /**
     * ストアの状態を示す値群です。
     */
    private enum class StoreEvent {
        opened,
        closed,
    }

    /**
     * ストアを示したデータクラスです。
     *
     * @property appId アプリケーションのID
     */
    private data class Store(val appId: String) {
        /**
         * Created with no replay and no buffer, so emit suspends until every current subscriber
         * has received the value, and values emitted while there are no subscribers are lost.
         */
        val events: MutableSharedFlow<StoreEvent> = MutableSharedFlow()
    }
}
