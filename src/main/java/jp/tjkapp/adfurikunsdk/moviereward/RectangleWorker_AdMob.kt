/*
 * Shows AdMob rectangle ads, or Google Ads Manager ones for key 6060, through one of two banner
 * wrappers. The wrapper is chosen once in initWorker by Util.isAdMobHighVersion and the choice is
 * kept in highVersion. initWorker also writes child-directed and families settings into the global
 * MobileAds request configuration before creating the wrapper with its lazily built listener.
 * preload loads the chosen wrapper with the ad unit ID and Five custom-event extras, and its
 * listener turns load and click events into the worker's notify calls. isPrepared and
 * getNativeAdView consult the wrapper that highVersion selects, and destroy drops both wrappers
 * and both listeners.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.five_corp.ad.FiveAd
import com.google.android.gms.ads.MobileAds

open class RectangleWorker_AdMob(
        override val adNetworkKey: String
) : RectangleWorker() {

    companion object {
        const val KEY_AD_UNIT_ID = "ad_unit_id"
    }

    /**
     * Fixed in initWorker and used to pick the wrapper; before init it is false, so the lower
     * wrapper is consulted.
     */
    private var highVersion = false
    /**
     * Also sent as the ID in the ad info on load success; it is null when the params lack
     * ad_unit_id.
     */
    private var adUnitId: String? = null

    private var lowerBanner: AdMobLowerBanner? = null

    private var lowerBannerListener: AdMobLowerBannerListener? = null
        get() {
            if (field == null) {
                field = object : AdMobLowerBannerListener() {
                    override fun onClick() {
                        LogUtil.debug("adfurikun", "${logPrefix()} LowerBannerListener.onClick")
                        notifyClick()
                    }

                    override fun onLoadFail(errorCode: Int) {
                        LogUtil.debug("adfurikun", "${logPrefix()} LowerBannerListener.onLoadFail errorCode=$errorCode")
                        // The lower wrapper supplies only an error code, while the high one below
                        // also supplies a message.
                        notifyLoadFail(AdNetworkError(adNetworkKey, errorCode))
                    }

                    override fun onLoadSuccess() {
                        LogUtil.debug("adfurikun", "${logPrefix()} LowerBannerListener.onLoadSuccess")
                        notifyLoadSuccess(AdfurikunRectangleAdInfo(
                                this@RectangleWorker_AdMob,
                                adNetworkKey,
                                adUnitId
                        ))
                    }
                }
            }
            return field
        }

    private var highBanner: AdMobHighBanner? = null

    private var highBannerListener: AdMobHighBannerListener? = null
        get() {
            if (field == null) {
                field = object : AdMobHighBannerListener() {
                    override fun onClick() {
                        LogUtil.debug("adfurikun", "${logPrefix()} HighBannerListener.onClick")
                        notifyClick()
                    }

                    override fun onLoadFail(errorCode: Int, message: String) {
                        LogUtil.debug("adfurikun", "${logPrefix()} HighBannerListener.onLoadFail errorCode=$errorCode, message=$message")
                        notifyLoadFail(AdNetworkError(adNetworkKey, errorCode, message))
                    }

                    override fun onLoadSuccess() {
                        LogUtil.debug("adfurikun", "${logPrefix()} HighBannerListener.onLoadSuccess")
                        notifyLoadSuccess(AdfurikunRectangleAdInfo(
                                this@RectangleWorker_AdMob,
                                adNetworkKey,
                                adUnitId
                        ))
                    }
                }
            }
            return field
        }

    override fun destroy() {
        super.destroy()
        highBanner?.destroy()
        highBanner = null
        lowerBanner?.destroy()
        lowerBanner = null
        highBannerListener = null
        lowerBannerListener = null
    }

    override fun getAdNetworkName(): String {
        // Key 6060 is reported under the Ads Manager name; every other key is reported as AdMob.
        return if ("6060" == adNetworkKey) "Google Ads Manager"
        else "AdMob"
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun getNativeAdView(): View? {
        return if (highVersion) {
            highBanner?.bannerView
        } else {
            lowerBanner?.bannerView
        }
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")

        highVersion = Util.isAdMobHighVersion()

        // Without a current activity nothing is configured or created, so isPrepared stays false
        // and preload does nothing.
        if (AdfurikunSdk.currentActivity != null) {
            val params = adNetworkParams()
            adUnitId = params?.getString(KEY_AD_UNIT_ID)

            if (!adUnitId.isNullOrBlank()) {
                // AdMobのバージョン関係なくチャイルドディレクティッドの機能はいるかな
                val requestConfig = MobileAds.getRequestConfiguration().toBuilder()

                // チャイルド指向
                var childDirected: Int? = null
                // isChildDirected true gives mark 1 and false gives 0, each passed to
                // requestConfig.a; null leaves childDirected null, so the next block passes -1
                // instead.
                AdfurikunMovieOptions.isChildDirected?.let {
                    childDirected = if (it) {
                        1
                    } else {
                        0
                    }.also { mark -> requestConfig.a(mark) }
                }
                if (null == childDirected) {
                    childDirected = -1
                    requestConfig.a(childDirected ?: -1)
                }
                // When the families policy is set, its mark overrides the child-directed value
                // unless child-directed is explicitly true. It also sets the max rating to G for
                // true or empty for false. Example: child-directed false and families true pass 0,
                // then 1, and end with rating G.
                val familiesConfig = AdfurikunMovieOptions.isGoogleFamiliesPolicy?.let {
                    val mark = if (it) {1} else {0}

                    // is the same value is used as child directed
                    if (AdfurikunMovieOptions.isChildDirected != true) {
                        requestConfig.a(mark)
                    }

                    requestConfig.setMaxAdContentRating(if (1 == mark) "G" else "")
                }
                // With no families setting the rating is left empty; the -1 call repeats the
                // earlier one when child-directed is also unset.
                if (familiesConfig == null) {
                    if (null == AdfurikunMovieOptions.isChildDirected) {
                        childDirected = -1
                        requestConfig.a(childDirected ?: -1)
                    }
                    // unspecified
                    requestConfig.setMaxAdContentRating("")
                }

                // The configuration is global to MobileAds, so it applies to every AdMob request
                // in the app, not only this worker's.
                MobileAds.setRequestConfiguration(requestConfig.build())

                if (highVersion) {
                    highBanner = AdMobHighBanner().apply {
                        setListener(highBannerListener)
                    }
                } else {
                    lowerBanner = AdMobLowerBanner().apply {
                        setListener(lowerBannerListener)
                    }
                }
            } else {
                // Only logged; no init failure is notified, so the worker simply never becomes
                // prepared.
                LogUtil.debug_e("adfurikun", "${logPrefix()}: init is failed. ad_unit_id is empty")
            }
        }
    }

    override fun pause() {
        super.pause()
        // Both wrappers are called; whichever one was never created is null and skipped.
        lowerBanner?.pause()
        highBanner?.pause()
    }

    override fun resume() {
        super.resume()
        lowerBanner?.resume()
        highBanner?.resume()
    }

    override fun isPrepared(): Boolean {
        return if (highVersion) {
            highBanner?.isPrepared() ?: false
        } else {
            lowerBanner?.isPrepared() ?: false
        }
    }

    override fun play() {
        super.play()
        // Starts viewability tracking after the base class play.
        createViewableChecker()
    }

    override fun preload() {
        super.preload()

        val extras = customEventExtras()
        // Becomes true only when the extras carry the Five adapter's value and FiveAd.a() returns
        // true; any exception there leaves it false.
        var fiveAdsPlay = false

        if (extras != null) {
            try {
                if (DfpFiveCustomEventAdapter.isContainsValue(extras) && FiveAd.a()) {
                    fiveAdsPlay = true
                }
            } catch (e: Exception) {
            }
        }

        if (highVersion) {
            // A null activity or null ad unit ID is passed straight to the wrapper, together with
            // the consent flag and the extras read afresh.
            highBanner?.load(AdfurikunSdk.currentActivity, adUnitId, true,
                    fiveAdsPlay, DfpFiveCustomEventAdapter::class.java, customEventExtras(),
                    AdfurikunMovieOptions.hasUserConsent)
        } else {
            lowerBanner?.load(AdfurikunSdk.currentActivity, adUnitId, true,
                    fiveAdsPlay, DfpFiveCustomEventAdapter::class.java, customEventExtras(),
                    AdfurikunMovieOptions.hasUserConsent)
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        var isCheckOK = false
        try {
            options?.let {
                // A null bundle or any exception while reading it leaves the result false.
                isCheckOK = isAdNetworkParamsValid(it.getString(KEY_AD_UNIT_ID))
            }
        } catch (e: Exception) {
        }
        return isCheckOK
    }
}
