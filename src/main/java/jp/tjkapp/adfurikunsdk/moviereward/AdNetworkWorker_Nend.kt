/*
 * Adapts the Nend video SDK to the base worker lifecycle. initWorker builds an interstitial or
 * rewarded video from the api_key and adspot_id options, preload starts its load, play shows it
 * and destroy releases it. The inner listener turns SDK callbacks into the base notify calls.
 * onLoaded records the ad's type, which later decides whether play attaches a playing-state
 * listener and whether onClosed reports finish. Because video and videoType are shared between
 * callbacks and public methods, initWorker must create video before preload or play can do
 * anything.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle

import net.nend.android.NendAdInterstitialVideo
import net.nend.android.NendAdRewardItem
import net.nend.android.NendAdRewardedActionListener
import net.nend.android.NendAdRewardedVideo
import net.nend.android.NendAdUserFeature
import net.nend.android.NendAdVideo
import net.nend.android.NendAdVideoActionListener
import net.nend.android.NendAdVideoPlayingStateListener
import net.nend.android.NendAdVideoType

/**
 * Drives one Nend video ad. When isInterstitialType() is true it uses an interstitial video,
 * otherwise a rewarded video. Listener callbacks map onto the base worker's notify methods.
 */
internal open class AdNetworkWorker_Nend(
        private val adNetworkKey: String
) : AdNetworkWorker() {

    /**
     * Option keys read in both isCheckParams and initWorker, so the two checks look at the same
     * Bundle entries.
     */
    companion object {
        private const val NEND_STR_API_KEY = "api_key"
        private const val NEND_STR_ADSPOT_ID = "adspot_id"
    }

    /**
     * Null until initWorker succeeds and again after destroy; every use goes through a safe call,
     * so preload, play and isPrepared do nothing while it is null.
     */
    private var video: NendAdVideo? = null
    /**
     * Written only in onLoaded; if reading the type throws it keeps its previous value, and a null
     * value matches neither the PLAYABLE check in onClosed nor the NORMAL check in play.
     */
    private var videoType: NendAdVideoType? = null
    /**
     * Created once on first use by getPlayingStateListener and reused for later plays.
     */
    private var playingStateListener: NendAdVideoPlayingStateListener? = null

    /**
     * A new feature object is built on every read. Age is set only when positive, so 0 or -1
     * leaves it unset. Only MALE and FEMALE are mapped, and any other gender value leaves gender
     * unset.
     */
    private val userFeature: NendAdUserFeature
        get() {
            val builder = NendAdUserFeature.Builder()
            val age = AdfurikunMovieOptions.getCommonUserAge()
            if (age > 0) {
                builder.setAge(age)
            }

            val gender = AdfurikunMovieOptions.getCommonUserGender()
            if (AdfurikunSdk.Gender.MALE == gender) {
                builder.setGender(NendAdUserFeature.Gender.MALE)

            } else if (AdfurikunSdk.Gender.FEMALE == gender) {
                builder.setGender(NendAdUserFeature.Gender.FEMALE)
            }

            return builder.build()
        }

    private inner class NendAdListener : NendAdVideoActionListener, NendAdRewardedActionListener {
        override fun onAdClicked(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "${logPrefix()}: NendAdVideoListener onAdClicked")
        }

        override fun onClosed(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "${logPrefix()}: NendAdVideoListener onClosed")
            // For interstitials, notifyFinish() runs here only for PLAYABLE ads. NORMAL ads reach
            // notifyFinish() from the playing-state listener's onCompleted. Rewarded ads reach it
            // from onRewarded.
            if (isInterstitialType()) {
                if (NendAdVideoType.PLAYABLE == videoType) {
                    notifyFinish()
                }
            }
            // Close is reported before finishPlaying, and after any finish notification above, so
            // the base sees finish, then close, then the end of playback.
            notifyClose()
            finishPlaying()
        }

        override fun onFailedToLoad(nendAdVideo: NendAdVideo, errorCode: Int) {
            LogUtil.detail("adfurikun", "${logPrefix()}: NendAdVideoListener onFailedToLoad")
            // The failure is reported with this worker's key and Nend's own error code before the
            // base is told the load failed.
            sendLoadFail(getAdNetworkKey(), errorCode, isCallbackLoadFail = true)
            notifyLoadFail()
        }

        override fun onFailedToPlay(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "${logPrefix()}: NendAdVideoListener onFailedToPlay")
            notifyFailedPlaying()
            finishPlaying()
        }

        override fun onInformationClicked(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "${logPrefix()}: NendAdVideoListener InformationClicked")
        }

        override fun onLoaded(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "${logPrefix()}: NendAdVideoListener onLoaded")
            // A failure to read the type is swallowed so a successful load is still reported
            // through notifyPrepareSuccess.
            try {
                videoType = nendAdVideo.type
            } catch (e: Exception) {
            }

            notifyPrepareSuccess()
        }

        override fun onRewarded(nendAdVideo: NendAdVideo, nendAdRewardItem: NendAdRewardItem) {
            LogUtil.detail("adfurikun", "${logPrefix()}: NendAdRewardedListener onRewarded")
            notifyFinish()
        }

        override fun onShown(nendAdVideo: NendAdVideo) {
            LogUtil.detail("adfurikun", "${logPrefix()}: NendAdVideoListener onShown")
            // onShown is the point where playback start is reported, not the call to showAd in
            // play.
            notifyStartPlaying()
        }

    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Nend"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * Returns true only for a non-null Bundle whose api_key passes isAdNetworkParamsValid and
     * whose adspot_id parses as an Int. For example "123" passes, while "12a" or a missing value
     * fails. Any exception also yields false.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        try {
            return options?.let {
                isAdNetworkParamsValid(options.getString(NEND_STR_API_KEY))
                        && options.getString(NEND_STR_ADSPOT_ID)?.toIntOrNull() != null
            } == true
        } catch (e: Exception) {

        }
        return false
    }

    override fun isEnable(): Boolean {
        // Passes the Nend video class name to the base check together with this worker's key.
        return isEnable(getAdNetworkKey(), "net.nend.android.NendAdVideo")
    }

    /**
     * 実装ネットワーク独自の処理で初期化を呼び出す
     */
    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")
        // Without an activity nothing is built and video stays null.
        getActivity()?.let { activity ->
            val apiKey = getOptions()?.getString(NEND_STR_API_KEY)
            val adspotId = getOptions()?.getString(NEND_STR_ADSPOT_ID)

            // Both values must be non-blank; otherwise video stays null and later preload and play
            // calls do nothing.
            if (apiKey?.isNotBlank() == true && adspotId?.isNotBlank() == true) {
                if (isInterstitialType()) {
                    // Each init attaches a fresh NendAdListener to the newly built video.
                    video = NendAdInterstitialVideo(activity, adspotId.toInt(), apiKey)
                    (video as? NendAdInterstitialVideo)?.setActionListener(NendAdListener())
                } else {
                    video = NendAdRewardedVideo(activity, adspotId.toInt(), apiKey)
                    (video as? NendAdRewardedVideo)?.setActionListener(NendAdListener())
                }

                // The mediation name and user targeting are applied to whichever video type was
                // built.
                video?.apply {
                    setMediationName("adfurikun")
                    setUserFeature(userFeature)
                }

            } else {
                LogUtil.debug("adfurikun", "${logPrefix()}: init is failed. api_key or spot_id is empty")
            }
        }
    }

    override fun isPrepared(): Boolean {
        // A null video counts as not prepared. A loaded video still fails while isPlaying() is
        // true.
        val prepared = video?.run {
            isLoaded && !isPlaying()
        } == true

        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $prepared")
        return prepared
    }

    override fun play() {
        super.play()
        getActivity()?.let { activity ->
            video?.let { ad ->
                when(AdfurikunMovieOptions.getSoundStatus()) {
                    // Mute applies only to interstitial videos; for a rewarded video the cast
                    // yields null and the setting is skipped. Other sound statuses leave the SDK
                    // default.
                    AdfurikunSdk.Sound.ENABLE -> (ad as? NendAdInterstitialVideo)?.setMuteStartPlaying(false)
                    AdfurikunSdk.Sound.DISABLE -> (ad as? NendAdInterstitialVideo)?.setMuteStartPlaying(true)
                    else -> { }
                }

                // The state listener is attached only for NORMAL ads, because its onCompleted is
                // where interstitial NORMAL ads call notifyFinish().
                if (NendAdVideoType.NORMAL == videoType) {
                    ad.playingState().setPlayingStateListener(getPlayingStateListener())
                }

                // The state listener is attached before showAd, so it is in place when playback
                // begins.
                ad.showAd(activity)
            }

            // Called whenever getActivity() is non-null, whether or not video exists.
            setPlaying(true)
        }
    }

    override fun preload() {
        // mIsLoading comes from the base worker; a preload while a load is pending is ignored.
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${logPrefix()} : preload() already loading. skip")
            return
        }

        video?.apply {
            // An already loaded video is not reloaded, and super.preload() runs only when a load
            // is actually started.
            if (!isLoaded) {
                super.preload()
                loadAd()
            }
        }
    }

    override fun destroy() {
        // Base cleanup runs first, then the ad is released and the reference cleared so later
        // calls become no-ops.
        super.destroy()
        video?.releaseAd()
        video = null
    }

    private fun getPlayingStateListener(): NendAdVideoPlayingStateListener? {
        if (playingStateListener == null) {
            playingStateListener = object : NendAdVideoPlayingStateListener {
                override fun onCompleted(nendAdVideo: NendAdVideo) {
                    LogUtil.detail("adfurikun", "${logPrefix()}: NendAdVideoPlayingStateListener onCompleted")
                    // Rewarded videos ignore completion here because onRewarded already reports
                    // finish for them.
                    if (isInterstitialType()) {
                        notifyFinish()
                    }
                }

                override fun onStarted(nendAdVideo: NendAdVideo) {
                    LogUtil.detail("adfurikun", "${logPrefix()}: NendAdVideoPlayingStateListener onStarted")
                }

                override fun onStopped(nendAdVideo: NendAdVideo) {
                    LogUtil.detail("adfurikun", "${logPrefix()}: NendAdVideoPlayingStateListener onStopped")
                }
            }
        }

        return playingStateListener
    }
}
