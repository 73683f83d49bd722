/*
 * Wraps Facebook Audience Network rewarded video and interstitial ads behind the AdNetworkWorker
 * contract, choosing the format by isRewardType on every call. initWorker reads placement_id and
 * sets global AdSettings. preload builds a fresh ad object with its own listener and starts a
 * load, and only the listener's onAdLoaded stores the loaded ad in rewardedAd or interstitialAd.
 * isPrepared and play read those stored fields. The listeners turn SDK events into the base
 * class's notify calls and use the loading and playing flags to treat an error as a load error or
 * a play error. destroy releases both stored ads.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSettings
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.S2SRewardedVideoAdListener

internal open class AdNetworkWorker_6016 : AdNetworkWorker() {
    companion object {
        const val TAG = "adfurikun"
    }

    private var rewardedAd: RewardedVideoAd? = null
    private var interstitialAd: InterstitialAd? = null
    private var placementId: String? = null
    private var fbLowerVersion: Boolean = false

    override fun getAdNetworkKey(): String {
        return "6016"
    }

    override fun getAdNetworkName(): String {
        return "Facebook Audience Networks"
    }

    /**
     * Without an activity nothing is read. A missing or blank placement_id logs and returns before
     * any AdSettings call, and preload then exits at once.
     */
    override fun initWorker() {
        getActivity()?.let {
            placementId = getOptions()?.getString("placement_id")
            if (placementId.isNullOrBlank()) {
                LogUtil.debug_e(TAG, "${logPrefix()}: init is failed. placement_id is empty")
                return
            }

            AdSettings.setVideoAutoplay(true)
            AdSettings.setVideoAutoplayOnMobile(true)

            // Test settings apply only when test mode is on globally or for this worker and a test
            // device key exists; a null key leaves the SDK in normal mode.
            if (AdfurikunSdk.isAdNetworkTestMode() || mIsTestMode) {
                TestModeInfo.getTestDeviceKey()?.let {
                    AdSettings.setTestMode(true)
                    AdSettings.addTestDevice(it)
                    LogUtil.debug(TAG, "${logPrefix()} Test Mode:[true] DeviceId:[$it]")
                    AdSettings.setTestAdType(AdSettings.TestAdType.VIDEO_HD_16_9_46S_APP_INSTALL)
                }
            }

            // Read once here; isPrepared uses it to choose between the SDK's invalidation check
            // and the playing flag.
            fbLowerVersion = Util.isFBLowerVersion()
        }
    }

    override fun isEnable(): Boolean {
        return isEnable(adNetworkKey, "com.facebook.ads.AdSettings")
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun preload() {
        // Each call builds a new ad object whose isAdLoaded is false, so a load starts whenever
        // none is in flight. The loading flag, cleared in onAdLoaded or onError, blocks
        // overlapping requests.
        val placementId = placementId ?: return
        if (placementId.isBlank()) {
            return
        }

        if (isRewardType()) {
            createRewardedAd(placementId)?.let { ad ->
                if (!ad.isAdLoaded && !isLoading()) {
                    setLoading(true)
                    ad.loadAd()
                }
            }
        } else {
            createInterstitialAd(placementId)?.let { ad ->
                if (!ad.isAdLoaded && !isLoading()) {
                    setLoading(true)
                    ad.loadAd()
                }
            }
        }
    }

    /**
     * A rewarded ad counts as prepared when it is loaded and not invalidated, or, when
     * fbLowerVersion is set, loaded and not playing. An interstitial needs to be loaded and not
     * invalidated (the invalidation check is skipped when fbLowerVersion is set), and it is always
     * unprepared while playing. For example, with fbLowerVersion false a loaded rewarded ad still
     * counts as prepared during play.
     */
    override fun isPrepared(): Boolean {
        var isPrepared = false
        if (isRewardType()) {
            rewardedAd?.let {
                isPrepared = it.isAdLoaded &&
                        if (!fbLowerVersion) {
                            !it.isAdInvalidated
                        } else {
                            !isPlaying()
                        }
            }
        } else {
            interstitialAd?.let { ad ->
                isPrepared = ad.isAdLoaded &&
                        if (!fbLowerVersion) {
                            !ad.isAdInvalidated
                        } else {
                            true
                        }
                if (isPlaying()) {
                    isPrepared = false
                }
            }
        }
        LogUtil.debug(TAG, "${logPrefix()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    /**
     * Shows the ad that onAdLoaded stored for the current type. If none is stored nothing is
     * shown, yet the playing flag is still set.
     */
    override fun play() {
        super.play()
        if (isRewardType()) {
            rewardedAd?.show()
        } else {
            interstitialAd?.show()
        }
        setPlaying(true)
    }

    /**
     * The listener captures this placementId and compares it with the loaded ad's id, so a load
     * that returns a different placement reports failure instead of being stored. Returns null
     * without an activity, and preload then does nothing.
     */
    private fun createRewardedAd(placementId: String): RewardedVideoAd? {
        return getActivity()?.let {
            val ad = RewardedVideoAd(it.applicationContext, placementId)
            ad.setAdListener(object : S2SRewardedVideoAdListener {
                override fun onAdLoaded(ad: Ad?) {
                    setLoading(false)
                    ad?.let {
                        if (it.placementId == placementId) {
                            // An earlier stored ad is released before the new one replaces it.
                            if (rewardedAd !== it) rewardedAd?.destroy()
                            rewardedAd = it as RewardedVideoAd
                            notifyLoadSuccess()
                        } else {
                            LogUtil.debug_e(TAG, "${logPrefix()}: Listener.onAdLoaded placementId unmatched")
                            notifyLoadFail()
                        }
                    }
                    LogUtil.debug(TAG, "${logPrefix()}: Listener.onAdLoaded placementId=$placementId")
                }

                override fun onRewardedVideoCompleted() {
                    LogUtil.debug(TAG, "${logPrefix()}: Listener.onRewardedVideoCompleted")
                    if (!isStartNotified()) {
                        notifyFinish()
                        setStartNotified(true)
                    }
                }

                // Apart from a play error, close is the only rewarded callback that calls
                // finishPlaying.
                override fun onRewardedVideoClosed() {
                    LogUtil.debug(TAG, "${logPrefix()}: Listener.onRewardedVideoClosed")
                    notifyClose()
                    finishPlaying()
                }

                // The playing flag decides the path: during play the error becomes a play error
                // and play ends; otherwise it is a load error for this network key. A null AdError
                // gives code 0 and an empty message.
                override fun onError(ad: Ad?, e: AdError?) {
                    setLoading(false)
                    val code = e?.errorCode ?: 0
                    val message = e?.errorMessage ?: ""
                    if (isPlaying()) {
                        LogUtil.debug(TAG, "${logPrefix()}: Listener.onError errorCode=$code, errorMessage=$message")
                        notifyPlayError(code, message)
                        finishPlaying()
                    } else {
                        this@AdNetworkWorker_6016.notifyLoadError(adNetworkKey, code, message)
                    }
                }

                override fun onLoggingImpression(ad: Ad?) {
                    LogUtil.debug(TAG, "${logPrefix()}: Listener.onLoggingImpression")
                    if (!isStartNotified()) {
                        notifyStart()
                    }
                }

                override fun onAdClicked(ad: Ad?) {
                    LogUtil.debug(TAG, "${logPrefix()}: Listener.onAdClicked placementId=$placementId")
                }

                override fun onRewardServerSuccess() {
                    LogUtil.debug(TAG, "${logPrefix()}: [Server to Server] Listener.onRewardServerSuccess placementId=$placementId")
                }

                override fun onRewardServerFailed() {
                    LogUtil.debug(TAG, "${logPrefix()}: [Server to Server] Listener.onRewardServerFailed placementId=$placementId")
                }
            })
            return ad
        }
    }

    private fun createInterstitialAd(placementId: String): InterstitialAd? {
        return getActivity()?.let {
            val interstitialAd = InterstitialAd(it.applicationContext, placementId)
            interstitialAd.setAdListener(object : InterstitialAdListener {
                override fun onAdLoaded(ad: Ad?) {
                    LogUtil.debug(TAG, "${logPrefix()}: Listener.onAdLoaded")
                    setLoading(false)
                    ad?.let {
                        if (it.placementId == placementId) {
                            this@AdNetworkWorker_6016.interstitialAd = it as InterstitialAd
                            notifyLoadSuccess()
                        } else {
                            LogUtil.debug_e(TAG, "${logPrefix()}: Listener.onAdLoaded placementId unmatched")
                            notifyLoadFail()
                        }
                    }
                    LogUtil.debug(TAG, "${logPrefix()}: Listener.onAdLoaded placementId=$placementId")
                }

                override fun onInterstitialDisplayed(ad: Ad?) {
                    LogUtil.debug(TAG, "${logPrefix()}: Listener.onInterstitialDisplayed")
                }

                // Dismissal is the one interstitial event that reports both finish and close, then
                // ends the playing state.
                override fun onInterstitialDismissed(ad: Ad?) {
                    LogUtil.debug(TAG, "${logPrefix()}: Listener.onInterstitialDismissed")
                    notifyFinish()
                    notifyClose()
                    finishPlaying()
                }

                // The same routing as the rewarded listener: the playing flag chooses between a
                // play error and a load error, and a null AdError gives code 0.
                override fun onError(ad: Ad?, e: AdError?) {
                    val code = e?.errorCode ?: 0
                    val message = e?.errorMessage ?: ""
                    LogUtil.debug(TAG, "${logPrefix()} : Listener.onError $code $message")
                    setLoading(false)
                    if (isPlaying()) {
                        notifyPlayError(code, message)
                        finishPlaying()
                    } else {
                        this@AdNetworkWorker_6016.notifyLoadError(adNetworkKey, code, message)
                    }
                }

                // The start flag keeps notifyStart to once per play even if impressions repeat.
                override fun onLoggingImpression(ad: Ad?) {
                    LogUtil.debug(TAG, "${logPrefix()}: Listener.onLoggingImpression")
                    if (!isStartNotified()) {
                        notifyStart()
                        setStartNotified(true)
                    }
                }

                override fun onAdClicked(ad: Ad?) {
                    LogUtil.debug(TAG, "${logPrefix()}: Listener.onAdClicked placementId=$placementId")
                }
            })
            return interstitialAd
        }
    }

    /**
     * Destroys and clears both stored ads whatever the current type. Ad objects built by preload
     * that never finished loading are never stored, so they are not reached here.
     */
    override fun destroy() {
        rewardedAd?.destroy()
        interstitialAd?.destroy()

        rewardedAd = null
        interstitialAd = null
    }
}
