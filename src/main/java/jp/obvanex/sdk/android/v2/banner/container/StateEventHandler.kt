/*
 * Watches two optional boolean state flows. Whenever either flow emits a value equal to
 * checkActive, it calls sendEventback with the current WebView, eventbackId and null result and
 * error. start launches one collector per non-null flow on the main dispatcher inside the given
 * scope, and each collector keeps running until that scope is cancelled. setWebView changes the
 * target for later emissions, and emissions that arrive while there is no WebView are skipped.
 */
package jp.obvanex.sdk.android.v2.banner.container

import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 広告がアクティブになったとき、可視状態になったことを処理する
 */
class StateEventHandler(private val coroutineScope: CoroutineScope,
                        private var currentWebView: WebView?,
                        val eventbackId: String,
                        private val visibleState: StateFlow<Boolean>?,
                        private val activeState: StateFlow<Boolean>?,
                        val checkActive: Boolean,
                        val sendEventback: (webView: WebView, eventbackId: String?, resultJson: String?, errorJson: String?) -> Unit) {

    // setWebView - WebViewの設定
    fun setWebView(webView: WebView) {
        // Each collector reads this field on every emission, so the new WebView receives the next
        // matching value.
        currentWebView = webView
    }

    // start - 状態変更の監視を開始する
    fun start() {
        // 可視状態とアクティブ状態の監視をスタートする
        visibleState?.let {
            // Each call to start launches new collectors, so calling it twice sends every matching
            // value twice.
            monitorVisibleState()
        }
        activeState?.let {
            monitorActiveState()
        }
    }

    // monitorActiveState - アクティブ状態の変化を検出する
    private fun monitorActiveState() {
        // 新しくコルーチンを起動する
        coroutineScope.launch(Dispatchers.Main) {
            // Flowから状態を受け取る
            activeState?.collect {
                // WebViewが存在し、アクティブ状態が一致する
                if (it == checkActive) {
                    // eventbackを呼び出し、JSに処理を委ねる
                    val webView = currentWebView
                    // A StateFlow hands its current value to a new collector, so if the state
                    // already equals checkActive an eventback is sent at once. Setting the same
                    // value again emits nothing.
                    if (webView != null) {
                        sendEventback(webView, eventbackId, null, null)
                    }
                }
            }
        }
    }

    // monitorVisibleState - 可視状態の変化を検出する
    private fun monitorVisibleState() {
        // 新しくコルーチンを起動する
        coroutineScope.launch(Dispatchers.Main) {
            // Flowから状態を受け取る
            visibleState?.collect {
                // WebViewが存在し、可視状態が一致する
                if (it == checkActive) {
                    // eventbackを呼び出し、JSに処理を委ねる
                    val webView = currentWebView
                    // The visible value is compared with the same checkActive. With both flows
                    // true and checkActive true, two eventbacks with the same eventbackId are
                    // sent.
                    if (webView != null) {
                        sendEventback(webView, eventbackId, null, null)
                    }
                }
            }
        }
    }
}
