/*
 * Wraps a Zucks AdBanner as a banner worker. initWorker reads frame_id from the network params and
 * builds the AdBanner inside a FrameLayout. preload asks the banner to load, and the listener
 * reports success, failure and clicks back through the notify methods. isPrepared turns true only
 * once onReceiveAd has set adReceived on an existing banner, and getNativeAdView returns the
 * container that holds the banner. destroy releases the banner, empties the container and drops
 * the listener, so a later read of bannerListener builds a fresh one.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import net.zucks.listener.AdBannerListener
import net.zucks.view.AdBanner

open class BannerWorker_Zucks(override val adNetworkKey: String) : BannerWorker() {

    companion object

    /**
     * Holds the Zucks frame ID from the params; it stays empty when the key is missing, and then
     * initWorker reports an init failure.
     */
    private var frameId = ""
    /**
     * Set only in onReceiveAd, and read by isPrepared together with the banner's presence.
     */
    private var adReceived = false

    private var adBanner: AdBanner? = null

    /**
     * Returned by getNativeAdView; its only child is the AdBanner added in initWorker.
     */
    private var bannerContainer: FrameLayout? = null

    // created lazily on first access
    private var bannerListener: AdBannerListener? = null
        get() {
            if (field == null) {
                field = object : AdBannerListener() {
                    // Leaving the app through the banner is the event reported as a click; onTapAd
                    // below only logs.
                    override fun onBackApplication(banner: AdBanner) {
                        super.onBackApplication(banner)
                        LogUtil.detail("adfurikun", "${logPrefix()}: AdBannerListener.onBackApplication")
                        notifyClick()
                    }

                    override fun onFailure(banner: AdBanner, e: Exception) {
                        super.onFailure(banner, e)
                        LogUtil.detail("adfurikun", "${logPrefix()}: AdBannerListener.onFailure")
                        // Every SDK failure is reported as no fill, both to sendLoadFail and to
                        // the load listener, whatever the exception says.
                        sendLoadFail(adNetworkKey, errorMsg = "no fill")
                        notifyLoadFail(AdNetworkError(adNetworkKey = adNetworkKey, errorMsg = "no fill"))
                    }

                    override fun onReceiveAd(banner: AdBanner) {
                        super.onReceiveAd(banner)
                        LogUtil.detail("adfurikun", "${logPrefix()}: AdBannerListener.onReceiveAd")
                        // The ad info type follows the worker's rectangle flag, so a rectangle
                        // subclass can reuse this listener unchanged.
                        if (isRectangle()) {
                            notifyLoadSuccess(AdfurikunRectangleAdInfo(this@BannerWorker_Zucks, adNetworkKey, frameId))
                        } else {
                            notifyLoadSuccess(AdfurikunBannerAdInfo(this@BannerWorker_Zucks, adNetworkKey, frameId))
                        }
                        // Set after notifying, so a call to isPrepared made synchronously inside
                        // the success callback still sees false.
                        adReceived = true
                    }

                    override fun onTapAd(banner: AdBanner) {
                        super.onTapAd(banner)
                        LogUtil.detail("adfurikun", "${logPrefix()}: AdBannerListener.onTapAd")
                    }
                }
            }
            return field
        }

    override fun destroy() {
        super.destroy()

        adBanner?.destroy()
        adBanner = null

        bannerContainer?.removeAllViews()
        bannerContainer = null

        bannerListener = null
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")

        val params = adNetworkParams()
        frameId = params?.getString("frame_id") ?: ""
        // isBlank also rejects a frame ID made only of whitespace. When there is no current
        // activity, no banner is built and no failure is notified, so play later reports
        // AD_NOT_READY.
        if (!frameId.isBlank()) {
            AdfurikunSdk.currentActivity?.let {
                adBanner = AdBanner(it, frameId, bannerListener)
                bannerContainer = FrameLayout(it).apply {
                    addView(adBanner)
                }
            }
        } else {
            val errorMsg = "${logPrefix()}: init is failed. frame_id is empty"
            LogUtil.debug_e("adfurikun", errorMsg)

            notifyInitFail(errorMsg)
        }
    }

    override fun isPrepared(): Boolean {
        val isPrepared = adBanner != null && adReceived

        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $isPrepared")

        return isPrepared
    }

    override fun play() {
        // A repeated play while already playing does nothing; with no banner the call fails with
        // AD_NOT_READY.
        adBanner?.let {
            if (!isPlaying()) {
                setPlaying(true)
                createViewableChecker()
            }
        } ?: run {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.AD_NOT_READY))
        }
    }

    override fun preload() {
        // Skips while a load is in flight so the banner is not asked to load twice; super.preload
        // runs only when a banner exists.
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "${logPrefix()}: preload - already loading... skip")
            return
        }
        adBanner?.let {
            super.preload()
            it.load()
        }
    }

    override fun getAdNetworkName(): String {
        return "Zucks"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        var isCheckOK = false
        // A null bundle or any exception while reading it leaves the result false.
        try {
            options?.let {
                isCheckOK = isAdNetworkParamsValid(it.getString("frame_id"))
            }
        } catch (e: Exception) {
        }
        return isCheckOK
    }

    override fun getNativeAdView(): View? {
        return bannerContainer
    }
}
