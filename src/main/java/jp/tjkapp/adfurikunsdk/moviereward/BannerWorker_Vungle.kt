/*
 * Runs one Vungle banner or MREC placement for the mediation layer, on top of the BannerWorker
 * base. initWorker reads application_id and placement_reference_id from metaData, starts the
 * Vungle SDK if it is not running yet, and records the network state through FileUtil. loadAd then
 * builds and loads the banner view, and its listener turns Vungle callbacks into load, click and
 * playback notifications. isPrepared, play and getNativeAdView read the banner and the isLoaded
 * flag that loadAd and its listener set, and destroy releases them.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

import com.vungle.ads.A0_2
import com.vungle.ads.BaseAd
import com.vungle.ads.C0_2
import com.vungle.ads.InitializationListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError
import com.vungle.ads.w_2

internal open class BannerWorker_Vungle(
    override val adNetworkKey: String
) : BannerWorker() {

    /**
     * Banner view created by loadAd and handed out by getNativeAdView; it is null before the first
     * load and after destroy.
     */
    private var bannerAd: C0_2? = null
    /**
     * Set only by initWorker from placement_reference_id; loadAd returns at once while this is
     * null.
     */
    private var placementId: String? = null
    /**
     * Set true in onAdLoaded; isPrepared needs it together with a non-null bannerAd.
     */
    private var isLoaded = false

    /**
     * Worked out on each read: when isRectangle() is true the banner asks for MREC, otherwise for
     * BANNER.
     */
    private val adSize: A0_2
        get() = if (isRectangle()) {
            A0_2.MREC
        } else {
            A0_2.BANNER
        }

    override fun isSdkReady(): Boolean {
        // Both flags must hold. mIsSdkInitialized becomes true only in this worker's onSuccess or
        // when initWorker finds the SDK already running, so an init that ended in onError keeps
        // this false.
        return mIsSdkInitialized && VungleAds.isInitialized()
    }

    override fun loadAd() {
        // With no placement from initWorker, no banner is built and super.loadAd is not called.
        val placementId = placementId ?: return

        super.loadAd()

        val context = AdfurikunSdk.getAppContext() ?: return
        // A new banner is created on every call and becomes bannerAd once load() has been started.
        val banner = C0_2(context, this.placementId ?: "", adSize)

        banner.setAdListener(object : w_2 {
            override fun onAdClicked(baseAd: BaseAd) {
                LogUtil.d("adfurikun", "$logTag: BaseAdListener.onAdClicked")
                notifyClick()
            }

            override fun onAdEnd(baseAd: BaseAd) {}

            override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
                // Clearing mIsLoading lets a later loadAd run again. The failure is reported
                // twice: once with Vungle's code and message, and once as a generic
                // AdNetworkError.
                mIsLoading = false
                LogUtil.e("adfurikun", "$logTag: BaseAdListener.onAdFailedToLoad baseAd.placementId:" + baseAd.placementId)
                LogUtil.e("adfurikun", adError.toString())
                notifyLoadError(adNetworkKey, adError.code, adError.localizedMessage)
                notifyLoadFail(
                    AdNetworkError(adNetworkKey)
                )
            }

            override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
                // Every playback failure is reported as INTERNAL_ERROR, with Vungle's own code and
                // message passed alongside.
                this@BannerWorker_Vungle.notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR), adError.code, adError.errorMessage)
            }

            override fun onAdImpression(baseAd: BaseAd) {}

            override fun onAdLeftApplication(baseAd: BaseAd) {
                LogUtil.d("adfurikun", "$logTag: BaseAdListener.onAdLeftApplication")
            }

            override fun onAdLoaded(baseAd: BaseAd) {
                mIsLoading = false
                isLoaded = true

                // ロード完了コールバック
                val info = if (isRectangle()) {
                    // The info carries the placement id stored by initWorker, not the one reported
                    // in baseAd.
                    AdfurikunRectangleAdInfo(this@BannerWorker_Vungle, adNetworkKey, placementId)
                } else {
                    AdfurikunBannerAdInfo(this@BannerWorker_Vungle, adNetworkKey, placementId)
                }
                info.mediaTypeStatus = "Image"
                notifyLoadSuccess(info)

                val logPlacementId = "baseAd.placementId:" + baseAd.placementId
                val logCreativeId = "baseAd.creativeId:" + baseAd.creativeId
                LogUtil.d("adfurikun", "$logTag: BaseAdListener.onAdLoaded $logPlacementId, $logCreativeId")

                // creative_idをセット
                setCreativeId(baseAd.creativeId)
            }

            override fun onAdStart(baseAd: BaseAd) {}
        })

        banner.load()

        bannerAd = banner
    }

    override fun destroy() {
        super.destroy()
        // The banner is finished and this worker's listener is detached before the reference is
        // dropped; after that isPrepared returns false.
        bannerAd?.finishAd()
        bannerAd?.setAdListener(null)
        bannerAd = null
    }

    override fun getAdNetworkName(): String {
        return "Vungle"
    }

    override fun getNativeAdView(): View? {
        return bannerAd
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.VUNGLE)
    }

    override fun isPrepared(): Boolean {
        val prepared = bannerAd != null && isLoaded
        LogUtil.d("adfurikun", "$logTag: try isPrepared: $prepared")
        return prepared
    }


    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", "$logTag: init")

        val context = AdfurikunSdk.getAppContext() ?: return

        val appIdKey = "application_id"
        val placementIdKey = "placement_reference_id"

        // A missing application_id stops init through notifyInitFail. Only null is rejected here,
        // while the placement id below is also rejected when it is blank.
        val appId = metaData?.getString(appIdKey)
        if (appId == null) {
            val errMsg = "$logTag: init is failed. $appIdKey is empty"
            LogUtil.d("adfurikun", errMsg)
            notifyInitFail(errMsg)
            return
        }

        placementId = metaData?.getString(placementIdKey)
        if (placementId.isNullOrBlank()) {
            val errMsg = "$logTag: init is failed. placement_id is empty"
            LogUtil.d("adfurikun", errMsg)
            notifyInitFail(errMsg)
            return
        }

        // INITIALIZING is saved before init. It is replaced by NOTHING on success, on error, or at
        // once when the SDK is already initialised.
        FileUtil.saveAdnwState(sdkContext, adNetworkKey, FileUtil.AdnwState.INITIALIZING)
        AdNetworkSetting.setVungle()
        if (!VungleAds.isInitialized()) {

            VungleAds.init(context, appId, object : InitializationListener {
                override fun onSuccess() {
                    mIsSdkInitialized = true
                    FileUtil.saveAdnwState(sdkContext, adNetworkKey, FileUtil.AdnwState.NOTHING)
                    LogUtil.d("adfurikun", "$logTag: InitializationListener.onSuccess")
                }

                override fun onError(vungleError: VungleError) {
                    FileUtil.saveAdnwState(sdkContext, adNetworkKey, FileUtil.AdnwState.NOTHING)
                    LogUtil.e("adfurikun", "$logTag: InitializationListener.onError, reason: ${vungleError.localizedMessage}")
                }
            })

            // The version is read right after init is requested, not inside onSuccess.
            mSdkVersion = VungleAds.getSdkVersion()

            LogUtil.d("adfurikun", "$logTag: >>>>>> sdk_version:$mSdkVersion")
        } else {
            FileUtil.saveAdnwState(sdkContext, adNetworkKey, FileUtil.AdnwState.NOTHING)
            mIsSdkInitialized = true
        }
    }

    override fun play() {
        // Only the first play while prepared creates the viewable checker; isPlaybackActive stops
        // repeat calls from creating another.
        if (isPrepared()) {
            if (!isPlaybackActive) {
                isPlaybackActive = true
                // Viewableチェッカーを作成
                createViewableChecker()
            }
        } else {
            this.notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.ALREADY_PLAYING))
        }
    }
}
