/*
 * Wraps the Vungle SDK as an ad network worker that loads and plays one fullscreen ad, either
 * interstitial or rewarded, for a single placement. initWorker reads application_id and
 * placement_reference_id from the options, starts the Vungle SDK if it is not yet running, and
 * records the init state. loadVungleAd then builds a new ad for the stored placement, and play
 * shows it when the ad reports it can play. One listener turns Vungle callbacks into the base
 * worker's notify and handle calls, acting only when the callback's placement equals the stored
 * placementId.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle

import com.vungle.ads.BaseAd
import com.vungle.ads.BaseFullscreenAd
import com.vungle.ads.InitializationListener
import com.vungle.ads.InterstitialAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError

internal open class AdNetworkWorker_Vungle(
    override val adNetworkKey: String
) : AdNetworkWorker() {

    /**
     * Holds the latest ad built by loadVungleAd; each load replaces it, and isPrepared and play
     * read it.
     */
    private var vungleAd: BaseFullscreenAd? = null
    /**
     * Set only in initWorker. It stays null when application_id is missing, so isPrepared returns
     * false and play does nothing.
     */
    private var placementId: String? = null

    override val adNetworkName: String
        get() = "Vungle"

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.VUNGLE)
    }

    override fun checkSdkReady(): Boolean {
        // Both checks are needed: mIsSdkInitialized is set only by this worker's init path, while
        // VungleAds.isInitialized reports the SDK's own state.
        return mIsSdkInitialized && VungleAds.isInitialized()
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", "${logPrefix()} : Vungle init")
        val context: Context = AdfurikunSdk.getAppContext() ?: return
        val appId = getOptions()?.getString("application_id")

        if (appId != null) {
            placementId = getOptions()?.getString("placement_reference_id")
            if (!placementId.isNullOrBlank()) {
                // The state is marked INITIALIZING first, and each branch below resets it to
                // NOTHING, whether init succeeds, fails or had already been done.
                FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.INITIALIZING)
                AdNetworkSetting.setVungle()
                // When the SDK was already started elsewhere, the else branch skips init and marks
                // this worker ready at once.
                if (!VungleAds.isInitialized()) {
                    VungleAds.init(context, appId, object : InitializationListener {
                        override fun onSuccess() {
                            mIsSdkInitialized = true
                            FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
                            LogUtil.d("adfurikun", "${logPrefix()}: InitializationListener.onSuccess")
                        }

                        // mIsSdkInitialized stays false here, so checkSdkReady keeps returning
                        // false after a failed init.
                        override fun onError(vungleError: VungleError) {
                            FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
                            LogUtil.e("adfurikun", "${logPrefix()}: InitializationListener.onError, reason: ${vungleError.localizedMessage}")
                        }
                    })
                } else {
                    FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
                    mIsSdkInitialized = true
                }
                // This runs right after init is requested, not in the callback, so the version is
                // read even while init is still pending.
                mSdkVersion = VungleAds.getSdkVersion()
                LogUtil.d("adfurikun", "${logPrefix()}: >>>>>> sdk_version:${mSdkVersion}")
                return
            } else {
                val text = "${logPrefix()}: init is failed. placement_id is empty"
                LogUtil.d("adfurikun", text)
                notifyInitFailure(text)
            }
        } else {
            val text = "${logPrefix()}: init is failed. application_id is empty"
            LogUtil.d("adfurikun", text)
            notifyInitFailure(text)
        }
    }

    override fun isPrepared(): Boolean {
        var prepared = false

        if (placementId != null && VungleAds.isInitialized()) {
            // Comparing with true covers both the case where no ad has been built yet and the case
            // where canPlayAd is false.
            prepared = vungleAd?.canPlayAd() == true
        }
        LogUtil.d("adfurikun", "${logPrefix()}: try isPrepared: $prepared")
        return prepared
    }

    override fun loadVungleAd() {
        super.loadVungleAd()
        AdfurikunSdk.getAppContext()?.let {
            // isInterstitial picks the ad type. A null placementId becomes an empty string, and
            // the callbacks' blank check then ignores every event from that ad.
            val newAd = if (isInterstitial()) InterstitialAd(it, placementId ?: "") else RewardedAd(it, placementId ?: "")
            // The listener is attached before load() so that the load result reaches this worker.
            newAd.setAdListener(createRewardedAdListener())
            newAd.load()
            vungleAd = newAd
        }
    }

    override fun play() {
        super.play()

        placementId?.let {
            // mIsPlaying is set even when canPlayAd is false and nothing is shown.
            mIsPlaying = true
            vungleAd?.let { ad -> if (ad.canPlayAd()) ad.play() }
        }
    }

    /**
     * Each callback that changes worker state first checks that baseAd.placementId equals this
     * worker's placementId. Events for any other placement are only logged.
     */
    private fun createRewardedAdListener(): RewardedAdListener {
        return object : RewardedAdListener {
            override fun onAdLoaded(baseAd: BaseAd) {
                val placementId = "baseAd.placementId:${baseAd.placementId}"
                val creativeId = "baseAd.creativeId:${baseAd.creativeId}"
                LogUtil.d("adfurikun", "${logPrefix()}: RewardedAdListener.onAdLoaded $placementId, $creativeId")
                if (!this@AdNetworkWorker_Vungle.placementId.isNullOrBlank() && this@AdNetworkWorker_Vungle.placementId == baseAd.placementId) {
                    notifyPrepareSuccess()
                }
                // The creative id is stored even when the placement does not match.
                setCreativeId(baseAd.creativeId)
            }

            override fun onAdStart(baseAd: BaseAd) {
                LogUtil.d("adfurikun", "${logPrefix()}: RewardedAdListener.onAdStart")
                if (!this@AdNetworkWorker_Vungle.placementId.isNullOrBlank() && this@AdNetworkWorker_Vungle.placementId == baseAd.placementId) {
                    handleStartPlaying()
                }
            }

            override fun onAdEnd(baseAd: BaseAd) {
                LogUtil.d("adfurikun", "${logPrefix()}: RewardedAdListener.onAdEnd")
                if (!this@AdNetworkWorker_Vungle.placementId.isNullOrBlank() && this@AdNetworkWorker_Vungle.placementId == baseAd.placementId) {
                    // Rewarded ads report finish from onAdRewarded, so only interstitials report
                    // it here, before the close notifications.
                    if (isInterstitial()) {
                        notifyFinishPlaying()
                    }
                    notifyAdClose()
                    handleAdClose()
                }
            }

            override fun onAdImpression(baseAd: BaseAd) {
                LogUtil.d("adfurikun", "${logPrefix()}: RewardedAdListener.onAdImpression")
            }

            override fun onAdRewarded(baseAd: BaseAd) {
                LogUtil.d("adfurikun", "${logPrefix()}: RewardedAdListener.onAdRewarded")
                if (!this@AdNetworkWorker_Vungle.placementId.isNullOrBlank() && this@AdNetworkWorker_Vungle.placementId == baseAd.placementId) {
                    notifyFinishPlaying()
                }
            }

            override fun onAdClicked(baseAd: BaseAd) {
                LogUtil.d("adfurikun", "${logPrefix()}: RewardedAdListener.onAdClicked")
            }

            override fun onAdLeftApplication(baseAd: BaseAd) {
                LogUtil.d("adfurikun", "${logPrefix()}: RewardedAdListener.onAdLeftApplication")
            }

            override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
                LogUtil.e("adfurikun", "${logPrefix()}: RewardedAdListener.onAdFailedToLoad baseAd.placementId:${baseAd.placementId}")
                LogUtil.e("adfurikun", adError.toString())
                if (!this@AdNetworkWorker_Vungle.placementId.isNullOrBlank() && this@AdNetworkWorker_Vungle.placementId == baseAd.placementId) {
                    setAdNetworkError(AdNetworkError(adNetworkKey, adError.code, adError.localizedMessage))
                    // The error is stored on the worker before the load failure is passed on, with
                    // the same code and message.
                    notifyLoadFailed(adNetworkKey, adError.code, adError.localizedMessage, true)
                }
            }

            override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
                LogUtil.d("adfurikun", "${logPrefix()}: RewardedAdListener.onAdFailedToPlay, reason: ${adError.localizedMessage}")
                if (!this@AdNetworkWorker_Vungle.placementId.isNullOrBlank() && this@AdNetworkWorker_Vungle.placementId == baseAd.placementId) {
                    // A missing message becomes an empty string, and every play failure is classed
                    // as INTERNAL_ERROR.
                    notifyFailedPlaying(adError.code, adError.localizedMessage ?: "", 0, AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
                }
            }
        }
    }
}
