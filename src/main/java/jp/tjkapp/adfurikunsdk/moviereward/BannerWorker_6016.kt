/*
 * Runs an Audience Network native banner through the BannerWorker lifecycle, using one of two
 * wrapper paths chosen by Util.isFBLowerVersion. initWorker reads the placement_id, from_root and
 * banner_type options, may enable test ads, and creates the matching wrapper with its listener.
 * preload runs PreloadRunnable on the UI thread. When notifyBannerLoaded is called, it briefly
 * attaches the view invisibly to the activity content, then after 500 ms detaches it, reports
 * success and sets prepared. isPrepared, play and getNativeAdView all branch on the same flag, so
 * only the wrapper created at init is used.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.view.View
import android.view.ViewGroup

import com.facebook.ads.AdListener
import com.facebook.ads.AdSettings

open class BannerWorker_6016 : BannerWorker() {

    // Nativeバナーのリスナー
    private var lowerBannerAdListener: AdListener? = null
    private var highBannerAdListener: FBHighNativeAdListener? = null
    internal var lowerBannerAd: FBLowerBannerAd? = null
    /**
     * Only one of the two wrappers is created, chosen by isFBLowerVersion.
     */
    internal var highBannerAd: FBHighBannerAd? = null

    private var placementId: String? = null
    private var fromRoot: Boolean = false
    private var bannerType = 3
    /**
     * Set to true only inside the delayed block of notifyBannerLoaded, after success is reported.
     */
    private var prepared = false
    /**
     * Decided once in initWorker and reused by every later branch.
     */
    private var isFBLowerVersion = false
    private var container: ViewGroup? = null

    override fun getAdNetworkKey(): String {
        return "6016"
    }

    override fun getAdNetworkName(): String {
        return "Facebook Audience Networks"
    }

    override fun isEnable(): Boolean {
        return isEnable(getAdNetworkKey(), "com.facebook.ads.AdSettings")
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")

        // 必須値チェック
        options()?.let { bundle ->
            placementId = bundle.getString("placement_id")
            bundle.getString("from_root")?.let {
                // parseBoolean yields true only for "true" in any letter case and false for
                // anything else.
                fromRoot = java.lang.Boolean.parseBoolean(it)
            }
            bundle.getString("banner_type")?.let {
                // toInt throws NumberFormatException on a non-numeric banner_type, which ends init
                // before the wrapper is created.
                bannerType = it.toInt()
            }
        }
        if (placementId.isNullOrBlank()) {
            LogUtil.debug_e("adfurikun", "${logPrefix()}: init is failed. placement_id is empty")
            return
        }
        // テストデバイス指定
        if (AdfurikunSdk.isAdNetworkTestMode() || mIsTestMode) {
            // Test ads are switched on only when a test device key is available.
            TestModeInfo.getTestDeviceKey()?.let {
                LogUtil.debug("adfurikun", "${logPrefix()} Test Mode:[true] DeviceId:[$it]")
                AdSettings.setTestMode(true)
                AdSettings.addTestDevice(it)
                AdSettings.setTestAdType(AdSettings.TestAdType.IMG_16_9_APP_INSTALL)
            }
        }

        isFBLowerVersion = Util.isFBLowerVersion()
        if (isFBLowerVersion) {
            lowerBannerAd = FBLowerBannerAd()
            lowerBannerAd!!.setNativeAdListener(getLowerBannerAdListener())
        } else {
            highBannerAd = FBHighBannerAd()
            highBannerAd!!.setNativeAdListener(getHighBannerAdListener())
        }
    }

    override fun preload() {
        val plId = placementId ?: return
        val act = activity() ?: return
        // runOnUiThread runs the load at once on the UI thread, or posts it there from any other
        // thread.
        act.runOnUiThread(PreloadRunnable(act, plId, this))
    }

    override fun isPrepared(): Boolean {
        val prepared = if (isFBLowerVersion) {
            // Both the wrapper and the prepared flag are required, so a wrapper that exists but
            // has not loaded reports false.
            lowerBannerAd != null && this.prepared
        } else {
            highBannerAd != null && this.prepared
        }
        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $prepared")
        return prepared
    }

    /**
     * Only the visibility changes here, and a null view from getNativeAdView makes this do
     * nothing.
     */
    override fun play() {
        // Viewを表示状態にする
        getNativeAdView()?.visibility = View.VISIBLE
    }

    override fun getNativeAdView(): View? {
        return if (isFBLowerVersion) {
            lowerBannerAd?.bannerAdView
        } else {
            highBannerAd?.bannerAdView
        }
    }

    private fun getHighBannerAdListener(): FBHighNativeAdListener? {
        if (highBannerAdListener == null) {
            highBannerAdListener = FbHighBannerAdListener(this)
        }
        return highBannerAdListener
    }

    private fun getLowerBannerAdListener(): AdListener? {
        if (lowerBannerAdListener == null) {
            lowerBannerAdListener = FbLowerBannerAdListener(this)
        }
        return lowerBannerAdListener
    }

    internal fun notifyBannerLoaded(pId: String?) {
        // Loads reported in any adState other than the two values checked here are ignored.
        if (adState() == 0 || adState() == 21) {
            // Viewを一時的に非表示で追加し、500ms後に取り外してからロード完了を通知する
            attachNativeAdView()

            // Without a main handler the view stays attached and invisible, and success is never
            // reported.
            val currentHandler = AdfurikunSdk.mainThreadHandler ?: return
            currentHandler.postDelayed({
                detachNativeAdView()
                notifyLoadSuccess(AdfurikunBannerAdInfo(this@BannerWorker_6016, getAdNetworkKey(), pId))
                prepared = true
            }, 500)
        }
    }

    private fun attachNativeAdView() {

        val nativeAdView = getNativeAdView() ?: return
        // Detaching first removes the view from any earlier container and clears the stored
        // container.
        detachNativeAdView()
        val currentActivity = AdfurikunSdk.currentActivity ?: return
        // The activity's content root is used as the parent, and the cast assumes it is a
        // ViewGroup.
        container = currentActivity.findViewById<View>(android.R.id.content) as ViewGroup
        container?.let { contentView ->
            if (contentView.indexOfChild(nativeAdView) != -1) {
                // すでにつけてあるので終了する。
                return
            }
            // Added as invisible so it sits in the layout without being shown until play.
            nativeAdView.visibility = View.INVISIBLE
            contentView.addView(nativeAdView)
        }
    }

    private fun detachNativeAdView() {
        val adContainer = container
        if (adContainer != null) {
            val nativeAdView = getNativeAdView()
            if (nativeAdView != null) {
                adContainer.removeView(nativeAdView)
            }
        }
        // Cleared even when there was no view, so the next attach starts fresh.
        container = null
    }

    override fun destroy() {
        // Base cleanup runs before both wrappers are released, and the wrapper fields keep their
        // references.
        super.destroy()

        // リソース解放
        highBannerAd?.release()
        highBannerAdListener = null

        lowerBannerAd?.release()
        lowerBannerAdListener = null
    }

    companion object
}
