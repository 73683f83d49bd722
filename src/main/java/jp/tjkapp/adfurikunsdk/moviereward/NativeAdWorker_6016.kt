/*
 * Wraps Facebook Audience Network native ads behind the SDK's native-ad worker interface.
 * initWorker reads the options, may switch the network into test mode, and creates at most one ad
 * object, chosen by bannerType and by whether the lower SDK version is in use. After that,
 * preload, setup and changeAdSize drive that object on the activity's UI thread, while isPrepared
 * and nativeAdView read from the same branch. Each ad's listeners are built lazily and cached in
 * fields. registerClickableViews must run before setup for its views to reach the ad.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.view.View
import com.facebook.ads.AdSettings
import com.facebook.ads.MediaView

class NativeAdWorker_6016 : NativeAdWorker() {
    private var placementId: String? = null
    private var fromRoot = false
    
    /**
     * Set once in initWorker from Util.isFBLowerVersion(); every later branch uses it to pick the
     * lower or high ad classes.
     */
    private var useFBLowerVersion = false
    
    private var fbLowerNativeAd: FBLowerNativeAd? = null
    private var fbLowerNativeAdListener: FBLowerNativeAdListener? = null
    private var fbLowerMediaViewListener: FBLowerMediaViewListener? = null
    
    private var fbHighNativeAd: FBHighNativeAd? = null
    private var fbHighNativeAdListener: FBHighNativeAdListener? = null
    private var fbHighMediaViewListener: FBHighMediaViewListener? = null
    
    private var fbHighNativeBannerAd: FBHighNativeBannerAd? = null
    private var fbHighNativeBannerAdListener: FBHighNativeAdListener? = null
    
    /**
     * Held until setup passes it to the native ad; stays null if registerClickableViews was never
     * called.
     */
    private var clickableViews: ArrayList<View>? = null
    
    // 1: native ad, 2: native banner ad
    private var bannerType = 1
    
    override fun initWorker() {
        LogUtil.debug("adfurikun", "$logPrefix: init")
        val params = options
        if (params != null) {
            placementId = params.getString("placement_id")
            // Both keys are optional, so missing values keep the defaults false and 1; a
            // non-numeric banner_type makes toInt throw.
            params.getString("from_root")?.let { fromRoot = it.toBoolean() }
            params.getString("banner_type")?.let { bannerType = it.toInt() }
        }
        // Returning here leaves every ad field null, so isPrepared reports false and nativeAdView
        // returns null.
        if (placementId.isNullOrBlank()) {
            LogUtil.debug_e("adfurikun", "$logPrefix: init is failed. placement_id is empty")
            return
        }
        useFBLowerVersion = Util.isFBLowerVersion()
        // Test settings apply only when a test device key exists; the test ad type follows
        // bannerType, for example 2 requests a 16:9 image app-install ad.
        if (AdfurikunSdk.isAdNetworkTestMode() || mIsTestMode) {
            val deviceId = TestModeInfo.getTestDeviceKey()
            if (deviceId != null) {
                LogUtil.debug("adfurikun", """$logPrefix Test Mode:[true] DeviceId:[$deviceId]""")
                AdSettings.setTestMode(true)
                AdSettings.addTestDevice(deviceId)
                when (bannerType) {
                    1 -> AdSettings.setTestAdType(AdSettings.TestAdType.VIDEO_HD_16_9_15S_APP_INSTALL)
                    2 -> AdSettings.setTestAdType(AdSettings.TestAdType.IMG_16_9_APP_INSTALL)
                }
            }
        }
        // Banner ads exist only in the high SDK, so bannerType 2 with the lower version creates no
        // ad, and neither does any value other than 1 or 2.
        when (bannerType) {
            1 -> {
                if (useFBLowerVersion) {
                    fbLowerNativeAd = FBLowerNativeAd()
                    fbLowerNativeAd?.setNativeAdListener(getFbLowerNativeAdListener())
                    fbLowerNativeAd?.setMediaViewListener(getFbLowerMediaViewListener())
                } else {
                    fbHighNativeAd = FBHighNativeAd()
                    fbHighNativeAd?.setNativeAdListener(getFbHighNativeAdListener())
                    fbHighNativeAd?.setMediaViewListener(getFbHighMediaViewListener())
                }
            }
            2 -> {
                if (!useFBLowerVersion) {
                    fbHighNativeBannerAd = FBHighNativeBannerAd()
                    fbHighNativeBannerAd?.setNativeAdListener(getFbHighNativeBannerAdListener())
                }
            }
        }
    }

    override fun preload() {
        val adId = placementId
        if (adId != null) {
            // Loading is posted to the UI thread through a runnable that gets the activity, the
            // placement id and this worker; with no activity nothing is loaded.
            activity?.let { it.runOnUiThread(NativeAdWorker_6016PreloadRunnable(it, adId, this)) }
        }
    }

    override val isPrepared: Boolean
        get() {
            // Any bannerType other than 1 is read as a banner, e.g. 3 checks fbHighNativeBannerAd,
            // which is null, so the result is false.
            val isLoaded = if (bannerType == 1) {
                if (useFBLowerVersion) {
                    fbLowerNativeAd?.isLoaded ?: false
                } else {
                    fbHighNativeAd?.isLoaded ?: false
                }
            } else {
                fbHighNativeBannerAd?.isLoaded ?: false
            }
            LogUtil.debug("adfurikun", "$logPrefix: try isPrepared: $isLoaded")
            return isLoaded
        }

    override fun setup(width: Int, height: Int) {
        activity?.let { activity ->
            activity.runOnUiThread {
                // Only the ad created in initWorker is non-null, so the safe calls run setup on
                // that one alone; banner setup takes no size or clickable views.
                fbLowerNativeAd?.setup(activity, width, height, clickableViews)
                fbHighNativeAd?.setup(activity, width, height, clickableViews)
                fbHighNativeBannerAd?.setup(activity)
            }
        }
    }

    override fun changeAdSize(width: Int, height: Int) {
        activity?.let { it.runOnUiThread(NativeAdWorker_6016ChangeAdSizeRunnable(it, this, width, height)) }
    }

    fun registerClickableViews(clickableViews: ArrayList<View>?) {
        this.clickableViews = clickableViews
    }

    override val nativeAdView: View?
        get() = if (bannerType == 1) {
            if (useFBLowerVersion) {
                fbLowerNativeAd?.getNativeAdView()
            } else {
                fbHighNativeAd?.getNativeAdView()
            }
        } else {
            fbHighNativeBannerAd?.getNativeBannerAdView()
        }

    fun getMediaView(): MediaView? {
        // bannerType is not checked here, so in banner mode both native fields are null and the
        // result is null.
        return if (useFBLowerVersion) {
            fbLowerNativeAd?.getMediaView()
        } else {
            fbHighNativeAd?.getMediaView()
        }
    }

    fun changeMediaViewSize(width: Int, height: Int) {
        fbLowerNativeAd?.changeMediaViewSize(width, height)
        fbHighNativeAd?.changeMediaViewSize(width, height)
    }

    /**
     * The lazy getters build each listener once and reuse it; destroy clears them, so a later
     * initWorker creates fresh ones.
     */
    private fun getFbLowerNativeAdListener(): FBLowerNativeAdListener? {
        if (fbLowerNativeAdListener == null) {
            fbLowerNativeAdListener = NativeAdWorker_6016FbLowerNativeAdListener(this@NativeAdWorker_6016, this)
        }
        return fbLowerNativeAdListener
    }

    private fun getFbLowerMediaViewListener(): FBLowerMediaViewListener? {
        if (fbLowerMediaViewListener == null) {
            fbLowerMediaViewListener = NativeAdWorker_6016FbLowerMediaViewListener(this@NativeAdWorker_6016)
        }
        return fbLowerMediaViewListener
    }

    private fun getFbHighNativeAdListener(): FBHighNativeAdListener? {
        if (fbHighNativeAdListener == null) {
            fbHighNativeAdListener = NativeAdWorker_6016FbHighNativeAdListener(this@NativeAdWorker_6016, this)
        }
        return fbHighNativeAdListener
    }

    private fun getFbHighMediaViewListener(): FBHighMediaViewListener? {
        if (fbHighMediaViewListener == null) {
            fbHighMediaViewListener = NativeAdWorker_6016FbHighMediaViewListener(this@NativeAdWorker_6016)
        }
        return fbHighMediaViewListener
    }

    private fun getFbHighNativeBannerAdListener(): FBHighNativeAdListener? {
        if (fbHighNativeBannerAdListener == null) {
            fbHighNativeBannerAdListener = NativeAdWorker_6016FbHighNativeBannerAdListener(this@NativeAdWorker_6016, this)
        }
        return fbHighNativeBannerAdListener
    }

    override val adNetworkKey: String
        get() = "6016"
    override val adNetworkName: String
        get() = "Facebook Audience Networks"
    override val isEnable: Boolean
        get() = isEnable(adNetworkKey, "com.facebook.ads.AdSettings")
    override val isProvideTestMode: Boolean
        get() = true

    override fun destroy() {
        super.destroy()
        // Each ad is released before its field and listeners are set to null, so its resources are
        // freed before the references are dropped.
        fbLowerNativeAd?.release()
        fbLowerNativeAd = null
        fbLowerNativeAdListener = null
        fbLowerMediaViewListener = null
        fbHighNativeAd?.release()
        fbHighNativeAd = null
        fbHighNativeAdListener = null
        fbHighMediaViewListener = null
        fbHighNativeBannerAd?.release()
        fbHighNativeBannerAd = null
        fbHighNativeBannerAdListener = null
        clickableViews = null
    }

    companion object
}
