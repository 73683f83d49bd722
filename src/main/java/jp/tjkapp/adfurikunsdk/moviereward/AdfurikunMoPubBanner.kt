/*
 * Adapts an AdfurikunBanner to MoPub's BaseAd contract. checkAndInitializeSdk and load both read
 * the "appid" extra. load builds a 320 by 50 dp banner, attaches lazily created load and video
 * listeners and starts loading. Those listeners translate banner events into MoPub load results,
 * clicks and impressions. onInvalidate removes the banner and clears the stored id and listeners.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.view.View

import com.mopub.common.LifecycleListener
import com.mopub.mobileads.AdData
import com.mopub.mobileads.BaseAd
import com.mopub.mobileads.MoPubErrorCode

/**
 * MoPub Bannerのアダプター
 */
class AdfurikunMoPubBanner : BaseAd() {

    companion object

    /**
     * Simple class name used as the prefix of every log line here.
     */
    private val tag = AdfurikunMoPubBanner::class.java.simpleName

    /**
     * Written by both checkAndInitializeSdk and load; getAdNetworkId returns an empty string while
     * it is null.
     */
    private var appId: String? = null
    private var banner: AdfurikunBanner? = null
    private var bannerLoadListener: AdfurikunBannerLoadListener? = null
    private var bannerVideoListener: AdfurikunBannerVideoListener? = null
    
    protected override fun getAdNetworkId(): String {
        return appId ?: ""
    }

    /**
     * Null before load creates a banner and after onInvalidate clears it.
     */
    protected override fun getAdView(): View? {
        return banner?.bannerView
    }

    protected override fun checkAndInitializeSdk(
            launcherActivity: Activity,
            adData: AdData
    ): Boolean {
        val extras = adData.extras
        // With no extras the check fails at once and appId keeps its previous value.
        if (extras.isEmpty()) {
            LogUtil.debug("adfurikun", "$tag: checkAndInitializeSdk No extras provided")
            return false
        }

        appId = extras["appid"] as? String
        // False for a missing, non-string or blank value; for example "  " fails.
        return appId?.isNotBlank() == true
    }

    protected override fun load(
            context: Context,
            adData: AdData
    ) {
        val extras = adData.extras
        if (extras.isEmpty()) {
            LogUtil.debug("adfurikun", "$tag: load No extras provided")
            mLoadListener?.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR)
            return
        }

        appId = extras["appid"] as? String
        // isBlank() != false is true both when appId is null and when it is blank, so either case
        // fails with a configuration error.
        if (appId?.isBlank() != false) {
            LogUtil.debug("adfurikun", "$tag: load No extras provided")
            mLoadListener?.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR)
            return
        }

        // The fixed 320 by 50 dp size is converted to pixels using this context.
        val width = Util.convertDpToPx(context, 320)
        val height = Util.convertDpToPx(context, 50)

        // A context that is not an Activity is passed as null.
        val innerBanner = AdfurikunBanner(context as? Activity, appId, width, height)
        LogUtil.debug("adfurikun", "$tag: AdfurikunBanner init")
        innerBanner.setAdfurikunBannerLoadListener(getBannerLoadListener())
        innerBanner.setAdfurikunBannerVideoListener(getBannerVideoListener())
        innerBanner.load()

        // The banner is stored only after load() has been started on it.
        this.banner = innerBanner
    }

    protected override fun onInvalidate() {
        // Clearing the listeners as well as the banner means the next load creates fresh listener
        // objects.
        banner?.remove()
        banner = null

        appId = null
        bannerLoadListener = null
        bannerVideoListener = null
    }

    protected override fun getLifecycleListener(): LifecycleListener? {
        return null
    }

    private fun getBannerLoadListener(): AdfurikunBannerLoadListener? {
        if (bannerLoadListener == null) {
            bannerLoadListener = object : AdfurikunBannerLoadListener {
                override fun onBannerLoadFinish(
                        adInfo: AdfurikunBannerAdInfo?,
                        appId: String?
                ) {
                    LogUtil.debug("adfurikun", "$tag: AdfurikunBannerLoadListener.onBannerLoadFinish appId=$appId")
                    // A null adInfo is treated as no fill.
                    adInfo?.run {
                        val currentBanner = banner
                        // The banner is played as soon as it loads, before MoPub is told the
                        // result.
                        currentBanner?.play()

                        mLoadListener?.apply {
                            val bannerView = currentBanner?.bannerView
                            // Success is reported only if a banner view exists at this point; if
                            // onInvalidate has already cleared the banner, NO_FILL is sent
                            // instead.
                            if(bannerView != null) {
                                onAdLoaded()
                            } else {
                                onAdLoadFailed(MoPubErrorCode.NO_FILL)
                            }
                        }

                    } ?: run {
                        mLoadListener?.onAdLoadFailed(MoPubErrorCode.NO_FILL)
                    }
                }

                override fun onBannerLoadError(
                        error: AdfurikunMovieError?,
                        appId: String?
                ) {
                    LogUtil.debug("adfurikun", "$tag: AdfurikunBannerLoadListener.onBannerLoadError appId=$appId, errorCode=${error?.errorCode}")
                    // Every load error is reported to MoPub as NO_FILL, whatever its error code.
                    mLoadListener?.onAdLoadFailed(MoPubErrorCode.NO_FILL)
                }

            }
        }

        return bannerLoadListener
    }

    private fun getBannerVideoListener(): AdfurikunBannerVideoListener? {
        if (bannerVideoListener == null) {
            bannerVideoListener = object : AdfurikunBannerVideoListener {
                override fun onBannerViewClicked(appId: String?) {
                    LogUtil.debug("adfurikun", "$tag: AdfurikunBannerVideoListener.onBannerViewClicked appId=$appId")
                    // Banner clicks are forwarded to MoPub's interaction listener.
                    mInteractionListener?.onAdClicked()
                }

                override fun onBannerViewPlayFinish(
                        appId: String?,
                        isVideoAd: Boolean
                ) {
                    // Finish and play failure are only logged and are not forwarded to MoPub.
                    LogUtil.debug("adfurikun", "$tag: AdfurikunBannerVideoListener.onBannerViewPlayFinish appId=$appId")
                }

                override fun onBannerViewPlayFail(
                        appId: String?,
                        error: AdfurikunMovieError?
                ) {
                    LogUtil.debug("adfurikun", "$tag: AdfurikunBannerVideoListener.onBannerViewPlayFail appId=$appId, errorCode=${error?.errorCode}")
                }

                override fun onBannerViewPlayStart(appId: String?) {
                    LogUtil.debug("adfurikun", "$tag: AdfurikunBannerVideoListener.onBannerViewPlayStart appId=$appId")
                    // The start of banner playback is reported to MoPub as the impression.
                    mInteractionListener?.onAdImpression()
                }
            }
        }

        return bannerVideoListener
    }

}
