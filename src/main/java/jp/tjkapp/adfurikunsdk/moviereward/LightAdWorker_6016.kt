/*
 * Wraps a Facebook Audience Network native or native-banner ad behind the LightAdWorker interface.
 * initWorker reads the options and, depending on bannerType and Util.isFBLowerVersion(), creates
 * at most one of three ad objects, each wired to lazily created listeners. isPrepared, getAdView
 * and getMediaView later pick their object by the same branch logic, so bannerType and
 * lowerVersion must not change after init. preload, setup and changeAdSize post their work to the
 * activity's UI thread. Clickable views must be registered before setup to reach the ad, and
 * destroy releases each ad and clears every listener field.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.view.View
import com.facebook.ads.MediaView

class LightAdWorker_6016: LightAdWorker() {

    private var placementId: String? = null
    private var fromRoot = false

    internal var lowerNativeAd: FBLowerNativeAd? = null
    private var lowerVersion = false
    private var lowerNativeAdListener: FBLowerNativeAdListener? = null
    private var lowerMediaViewListener: FBLowerMediaViewListener? = null

    internal var highNativeAd: FBHighNativeAd? = null
    private var highNativeAdListener: FBHighNativeAdListener? = null
    private var highMediaViewListener: FBHighMediaViewListener? = null

    internal var highNativeBannerAd: FBHighNativeBannerAd? = null
    private var highNativeBannerAdListener: FBHighNativeAdListener? = null

    /**
     * Set only through registerClickableView and handed to the native ad's setup; the
     * native-banner ad's setup never receives it.
     */
    internal var clickableViews: ArrayList<View>? = null

    // 1: ネイティブ, 2: ネイティブバナー
    private var bannerType = 1

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")
        getOptions()?.let { bundle ->
            placementId = bundle.getString("placement_id")
            // toBoolean yields true only for "true" in any letter case; any other string gives
            // false, and a missing key keeps the current value.
            fromRoot = bundle.getString("from_root")?.toBoolean() ?: fromRoot
            // A missing key keeps the default of 1, the native layout.
            bannerType = bundle.getString("banner_type")?.toInt() ?: bannerType
        }
        // Returning here leaves every ad object null, so isPrepared stays false and getAdView
        // returns null.
        if(placementId.isNullOrBlank()) {
            LogUtil.debug_e("adfurikun", "${logPrefix()}: init is failed. placement_id is empty")
            return
        }

        // lowerVersion is read again by isPrepared, getAdView and getMediaView, so this branch
        // choice governs every later lookup.
        lowerVersion = Util.isFBLowerVersion()
        if(1 == bannerType) {
            if(lowerVersion) {
                lowerNativeAd = FBLowerNativeAd().also {
                    it.setNativeAdListener(fbLowerNativeAdListener())
                    it.setMediaViewListener(fbLowerMediaViewListener())
                }
            } else {
                highNativeAd = FBHighNativeAd().also {
                    it.setNativeAdListener(fbHighNativeAdListener())
                    it.setMediaViewListener(fbHighMediaViewListener())
                }
            }
        } else if(2 == bannerType && !lowerVersion) {
            highNativeBannerAd = FBHighNativeBannerAd().also {
                it.setNativeAdListener(fbHighNativeBannerAdListener())
            }
        }
    }

    override fun preload() {
        placementId?.let { pId ->
            getActivity()?.let { activity ->
                activity.runOnUiThread(PreloadRunnable(activity, pId, this))
                // Returning here skips the failure notice, so a load failure is reported only when
                // placementId or getActivity() is null.
                return
            }
        }
        notifyLoadFail(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR))
    }

    override fun isPrepared(): Boolean {
        var isPrepared = false
        if(1 == bannerType) {
            if(lowerVersion) {
                lowerNativeAd?.let {
                    isPrepared = it.isLoaded()
                }
            } else {
                highNativeAd?.let {
                    isPrepared = it.isLoaded()
                }
            }
        } else {
            highNativeBannerAd?.let {
                isPrepared = it.isLoaded()
            }
        }
        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun setup(width: Int, height: Int) {
        getActivity()?.let { activity ->
            activity.runOnUiThread(Runnable {
                // All three calls are null-safe and at most one ad object exists, so only the
                // created one is set up; the banner variant gets neither size nor clickable views.
                lowerNativeAd?.setup(activity, width, height, clickableViews)
                highNativeAd?.setup(activity, width, height, clickableViews)
                highNativeBannerAd?.setup(activity)
            })
        }
    }

    override fun changeAdSize(width: Int, height: Int) {
        getActivity()?.let { activity ->
            activity.runOnUiThread(ChangeAdSizeRunnable(activity, this, width, height))
        }
    }

    fun registerClickableView(clickables: ArrayList<View>?) {
        clickableViews = clickables
    }

    override fun getAdView(): View? {
        var adView: View? = null
        if(1 == bannerType) {
            if(lowerVersion) {
                lowerNativeAd?.let {
                    adView = it.getNativeAdView()
                }
            } else {
                highNativeAd?.let {
                    adView = it.getNativeAdView()
                }
            }
        } else {
            highNativeBannerAd?.let {
                adView = it.getNativeBannerAdView()
            }
        }
        return adView
    }

    /**
     * Ignores bannerType, so for the native-banner type both native ads are null and this returns
     * null.
     */
    fun getMediaView(): MediaView? {
        var mediaView: MediaView? = null
        if(lowerVersion) {
            lowerNativeAd?.let {
                mediaView = it.getMediaView()
            }
        } else {
            highNativeAd?.let {
                mediaView = it.getMediaView()
            }
        }
        return mediaView
    }

    fun changeMediaViewSize(width: Int, height: Int) {
        // Like setup, both calls are null-safe, so only whichever native ad exists is resized; the
        // banner ad is untouched.
        lowerNativeAd?.changeMediaViewSize(width, height)
        highNativeAd?.changeMediaViewSize(width, height)
    }

    /**
     * Creates the listener once and reuses it; destroy nulls it, so a later initWorker builds a
     * fresh one.
     */
    private fun fbLowerNativeAdListener(): FBLowerNativeAdListener? {
        if(null == lowerNativeAdListener) {
            lowerNativeAdListener = LowerNativeAdListenerImpl(this, this)
        }
        return lowerNativeAdListener
    }

    private fun fbLowerMediaViewListener(): FBLowerMediaViewListener? {
        if(null == lowerMediaViewListener) {
            lowerMediaViewListener = LowerMediaViewListenerImpl(this)
        }
        return lowerMediaViewListener
    }

    private fun fbHighNativeAdListener(): FBHighNativeAdListener? {
        if(null == highNativeAdListener) {
            highNativeAdListener = HighNativeAdListenerImpl(this, this)
        }
        return highNativeAdListener
    }

    private fun fbHighMediaViewListener(): FBHighMediaViewListener? {
        if(null == highMediaViewListener) {
            highMediaViewListener = HighMediaViewListenerImpl(this)
        }
        return highMediaViewListener
    }

    private fun fbHighNativeBannerAdListener(): FBHighNativeAdListener? {
        if(null == highNativeBannerAdListener) {
            highNativeBannerAdListener = HighNativeBannerAdListenerImpl(this, this)
        }
        return highNativeBannerAdListener
    }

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

    override fun destroy() {
        // Each ad is released before its reference is dropped, and listeners are cleared too, so a
        // reused worker needs initWorker again before loading.
        super.destroy()

        lowerNativeAd?.release()
        lowerNativeAd = null
        lowerNativeAdListener = null
        lowerMediaViewListener = null

        highNativeAd?.release()
        highNativeAd = null
        highNativeAdListener = null
        highMediaViewListener = null

        highNativeBannerAd?.release()
        highNativeBannerAd = null
        highNativeBannerAdListener = null
    }

    companion object
}
