/*
 * Sets out how an ad page in a WebView talks to the SDK: the bridge starts the ad in a WebView,
 * answers page calls through callback and eventback ids with a result or an error, and handles URL
 * requests from the page.
 */
package jp.obvanex.sdk.android.v2.banner.container

import android.net.Uri
import android.webkit.WebView
import jp.obvanex.sdk.android.v2.banner.BannerAdError

/**
 * 広告ページと SDK の橋渡し
 */
interface BannerWebViewBridge {
    /**
     * The same events as BannerAdListener, but with no return values; the bridge raises them to
     * the one listener given through setEventListener.
     */
    interface BannerEventListener {
        fun onLoad(container: AdContainer)
        fun onFailed(container: AdContainer, error: BannerAdError)
        fun onImpression(container: AdContainer)
        fun onClick(container: AdContainer)
        fun onFinish(container: AdContainer)
        fun onLeftApplication(container: AdContainer)
        fun onReward(container: AdContainer, reward: String)
    }

    fun setEventListener(listener: BannerEventListener)
    fun startAd(webView: WebView)
    fun sendCallback(webView: WebView, callbackId: String, result: String?, error: BannerAdError?)
    fun sendEventback(webView: WebView, eventbackId: String, result: String?, error: BannerAdError?)
    fun handleUrlRequest(webView: WebView, url: Uri): Boolean
}
