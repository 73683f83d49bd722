/*
 * Shows a Unity Ads banner through the BannerWorker lifecycle. initWorker checks the game and
 * placement ids, records GDPR consent in mediation metadata and starts the Unity SDK if it is not
 * yet initialized. preload creates and loads a BannerView, and the listener keeps that view only
 * when its placement matches this worker. isPrepared and play then check that kept view; play
 * marks the worker as playing and starts viewability checking, while getNativeAdView hands the
 * view to the caller.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.view.View

import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MediationMetaData
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

internal class BannerWorker_6001 : BannerWorker() {

    /**
     * One listener instance is created lazily and shared by every BannerView this worker loads.
     */
    private var bannerListener: BannerView.IListener? = null

    /**
     * Assigned only in onBannerLoaded, so it is non-null only after a matching placement has
     * loaded.
     */
    internal var bannerView: BannerView? = null
    internal var placementId: String? = null

    override fun getAdNetworkKey(): String {
        return "6001"
    }

    override fun getAdNetworkName(): String {
        return "UnityAds"
    }

    override fun isEnable(): Boolean {
        return isEnable(getAdNetworkKey(), "com.unity3d.ads.UnityAds")
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")
        val activity = activity() ?: return

        // 必須値チェック
        val gameId = options()?.getString("game_id")
        // Only a missing game_id stops init here, while placement_id below is also rejected when
        // blank.
        if (gameId == null) {
            LogUtil.debug_e("adfurikun", "${logPrefix()}: init is failed. game_id is empty")
            return
        }
        placementId = options()?.getString("placement_id")
        if (placementId.isNullOrBlank()) {
            LogUtil.debug_e("adfurikun", "${logPrefix()}: init is failed. placement_id is empty")
            return
        }
        // GDPR対策
        val metaData = MediationMetaData(activity)
        // The consent value is committed to the mediation metadata before the SDK initialize call
        // below.
        metaData.set("gdpr.consent", AdfurikunMovieOptions.getHasUserConsent())
        metaData.commit()

        // Initialize runs only once per process, so the test flag from the first init applies,
        // while debug mode is set again on every init.
        if (!UnityAds.isInitialized()) {
            UnityAds.initialize(activity, gameId, mIsTestMode)
        }
        UnityAds.setDebugMode(AdfurikunSdk.isAdNetworkTestMode() || mIsTestMode)
        // BannerViewのインスタンス化は preload で実施する
    }

    override fun preload() {
        loadBanner()
    }

    private fun loadBanner() {
        // Once a view is held, preload does nothing; while a load is still pending bannerView
        // stays null, so another preload builds another BannerView.
        if (bannerView == null) {
            val currentActivity = activity() ?: return
            if (placementId.isNullOrBlank()) {
                return
            }
            // ロード完了時に onBannerLoaded で保持する
            val newBannerView = BannerView(currentActivity, placementId, UnityBannerSize.getDynamicSize(currentActivity))
            newBannerView.setListener(getBannerListener())
            newBannerView.load()
        }
    }

    override fun isPrepared(): Boolean {
        // Ready exactly when a matching banner has been kept by onBannerLoaded.
        val prepared = (bannerView != null)
        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $prepared")
        return prepared
    }

    override fun play() {
        if (bannerView != null) {
            // Repeated play calls while already playing do not create a second viewability
            // checker.
            if (!isPlaying()) {
                setPlaying(true)
                createViewableChecker()
            }
        } else {
            // Playing before any banner has loaded reports AD_NOT_READY.
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.AD_NOT_READY))
        }
    }

    override fun destroy() {
        // The Unity view is destroyed before base cleanup, but the field keeps its reference.
        bannerView?.destroy()
        super.destroy()
    }

    override fun getNativeAdView(): View? {
        return bannerView
    }

    private fun getBannerListener(): BannerView.IListener? {
        if (bannerListener == null) {
            bannerListener = object : BannerView.IListener {
                override fun onBannerLoaded(bannerView: BannerView?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: IListener.onBannerLoaded placementId=${bannerView?.placementId}")
                    // Example: this worker holds placement A and a view for placement B loads, so
                    // it is ignored and no success is reported.
                    if (placementId == null || placementId != bannerView?.placementId) {
                        return
                    }
                    this@BannerWorker_6001.bannerView = bannerView
                    notifyLoadSuccess(AdfurikunBannerAdInfo(this@BannerWorker_6001, getAdNetworkKey(), bannerView?.placementId))
                }

                override fun onBannerClick(bannerView: BannerView?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: IListener.onBannerClick placementId: ${bannerView?.placementId}")
                    notifyClick()
                }

                override fun onBannerFailedToLoad(bannerView: BannerView?, errorInfo: BannerErrorInfo?) {
                    LogUtil.debug("adfurikun",
                            "${logPrefix()}: IListener.onBannerFailedToLoad placementId: ${bannerView?.placementId}, "
                                    + "errorCode: ${errorInfo?.errorCode}, "
                                    + "errorMessage: ${errorInfo?.errorMessage}")
                    // Load failures are sent with code 0 and the SDK message, and every failure is
                    // reported as OUT_OF_STOCK.
                    sendLoadFail(getAdNetworkKey(), 0, errorInfo?.errorMessage)
                    notifyLoadFail(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.OUT_OF_STOCK), getAdNetworkKey())
                }

                override fun onBannerLeftApplication(bannerView: BannerView?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: IListener.onBannerLeftApplication placementId: ${bannerView?.placementId}")
                }
            }
        }
        return bannerListener
    }

    companion object
}
