/*
 * Wraps a Nend video ad, interstitial or rewarded, behind the AdNetworkWorker contract. initWorker
 * builds the single NendAdVideo from the activity and the api_key and adspot_id options, then
 * attaches one NendAdListener. preload asks that ad to load, isPrepared reports it ready, and play
 * shows it. The SDK then calls back into the listener, which turns load, start, failure, finish
 * and close events into the base class's notify calls and ends the play state. nendAdVideo is the
 * only state here: it stays null until initWorker succeeds, and destroy releases and clears it.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import net.nend.android.NendAdInterstitialVideo
import net.nend.android.NendAdRewardItem
import net.nend.android.NendAdRewardedListener
import net.nend.android.NendAdRewardedVideo
import net.nend.android.NendAdUserFeature
import net.nend.android.NendAdVideo
import net.nend.android.NendAdVideoListener

internal open class AdNetworkWorker_6009 : AdNetworkWorker() {
    companion object {
        const val TAG = "adfurikun"
    }

    private var nendAdVideo: NendAdVideo? = null

    /**
     * One instance implements both listener interfaces, so it serves either ad type. Only load,
     * start, play failure, completion and close reach the base class; the other callbacks only
     * log.
     */
    private inner class NendAdListener : NendAdRewardedListener, NendAdVideoListener {
        override fun onLoaded(nendAdVideo: NendAdVideo) {
            LogUtil.detail(TAG, "${logPrefix()}: NendAdVideoListener onLoaded")
            notifyLoadSuccess()
        }

        override fun onFailedToLoad(nendAdVideo: NendAdVideo, errorCode: Int) {
            LogUtil.detail(TAG, "${logPrefix()}: NendAdVideoListener onFailedToLoad")
            sendLoadFail(adNetworkKey, errorCode)
            notifyLoadFail()
        }

        override fun onStarted(nendAdVideo: NendAdVideo) {
            LogUtil.detail(TAG, "${logPrefix()}: NendAdVideoListener onStarted")
            // The start flag makes notifyStart fire once per play even if onStarted is delivered
            // again.
            if (!isStartNotified()) {
                notifyStart()
                setStartNotified(true)
            }
        }

        override fun onFailedToPlay(nendAdVideo: NendAdVideo) {
            LogUtil.detail(TAG, "${logPrefix()}: NendAdVideoListener onFailedToPlay")
            notifyFailedPlaying()
            finishPlaying()
        }

        /**
         * Completion reports the finish but leaves the playing state set; finishPlaying runs only
         * on close or play failure.
         */
        override fun onCompleted(nendAdVideo: NendAdVideo) {
            LogUtil.detail(TAG, "${logPrefix()}: NendAdVideoListener onCompleted")
            notifyFinish()
        }

        override fun onClosed(nendAdVideo: NendAdVideo) {
            LogUtil.detail(TAG, "${logPrefix()}: NendAdVideoListener onClosed")
            notifyClose()
            finishPlaying()
        }

        override fun onShown(nendAdVideo: NendAdVideo) {
            LogUtil.detail(TAG, "${logPrefix()}: NendAdVideoListener onShown")
        }

        override fun onRewarded(nendAdVideo: NendAdVideo, nendAdRewardItem: NendAdRewardItem) {
            LogUtil.detail(TAG, "${logPrefix()}: NendAdRewardedListener onRewarded")
        }

        override fun onStopped(nendAdVideo: NendAdVideo) {
            LogUtil.detail(TAG, "${logPrefix()}: NendAdVideoListener onStopped")
        }

        override fun onAdClicked(nendAdVideo: NendAdVideo) {
            LogUtil.detail(TAG, "${logPrefix()}: NendAdVideoListener onAdClicked")
        }

        override fun onInformationClicked(nendAdVideo: NendAdVideo) {
            LogUtil.detail(TAG, "${logPrefix()}: NendAdVideoListener InformationClicked")
        }
    }

    override fun getAdNetworkKey(): String {
        return "6009"
    }

    override fun getAdNetworkName(): String {
        return "Nend"
    }

    /**
     * Needs a non-null activity. With a blank api_key or adspot_id nothing is built and
     * nendAdVideo stays null. adspot_id must be numeric text, since toInt throws on anything else,
     * such as "12ab".
     */
    override fun initWorker() {
        LogUtil.debug(TAG, "${logPrefix()}: init")
        getActivity()?.let {
            val apiKey = getOptions()?.getString("api_key") ?: ""
            val adSpotId = getOptions()?.getString("adspot_id") ?: ""
            if (!apiKey.isBlank()
                && !adSpotId.isBlank()
            ) {
                @Suppress("DEPRECATION")
                if (isInterstitialType()) {
                    nendAdVideo = NendAdInterstitialVideo(it, adSpotId.toInt(), apiKey)
                    (nendAdVideo as? NendAdInterstitialVideo)?.let {
                        it.setAdListener(NendAdListener())
                    }
                } else {
                    nendAdVideo = NendAdRewardedVideo(it, adSpotId.toInt(), apiKey)
                    (nendAdVideo as? NendAdRewardedVideo)?.let {
                        it.setAdListener(NendAdListener())
                    }
                }
                nendAdVideo?.let {
                    it.setMediationName("adfurikun")
                    it.setUserFeature(buildUserFeature())
                }
            } else {
                LogUtil.debug(TAG, "${logPrefix()}: init is failed. api_key or spot_id is empty")
            }
        }
    }

    /**
     * Only known values are passed. Age is set only when above zero, and gender only for MALE or
     * FEMALE, so any other value leaves that builder field unset.
     */
    private fun buildUserFeature(): NendAdUserFeature {
        val builder = NendAdUserFeature.Builder()

        AdfurikunMovieOptions.getCommonUserAge().let {
            if (it > 0) {
                builder.setAge(it)
            }
        }

        val gender = AdfurikunMovieOptions.getCommonUserGender()
        when (gender) {
            AdfurikunSdk.Gender.MALE -> {
                builder.setGender(NendAdUserFeature.Gender.MALE)
            }
            AdfurikunSdk.Gender.FEMALE -> {
                builder.setGender(NendAdUserFeature.Gender.FEMALE)
            }
            else -> {
            }
        }

        return builder.build()
    }

    /**
     * Skips loading when an ad is already loaded, so repeated preload calls don't start a second
     * request.
     */
    override fun preload() {
        nendAdVideo?.let {
            if (!it.isLoaded()) {
                it.loadAd()
            }
        }
    }

    override fun isPrepared(): Boolean {
        var isPrepared = false
        nendAdVideo?.let {
            // A loaded ad is not prepared while it is playing, so this returns false between play
            // and finishPlaying.
            if (it.isLoaded() && !isPlaying()) {
                isPrepared = true
            }
        }
        LogUtil.debug(TAG, "${logPrefix()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    /**
     * The mute choice reaches only interstitial ads, and a sound status other than ENABLE or
     * DISABLE keeps the SDK default. Without an activity nothing is shown and the playing flag is
     * not set.
     */
    override fun play() {
        super.play()
        getActivity()?.let { activity ->
            nendAdVideo?.let {
                when(AdfurikunMovieOptions.getSoundStatus()) {
                    AdfurikunSdk.Sound.ENABLE -> {
                        if (it is NendAdInterstitialVideo) {
                            it.setMuteStartPlaying(false)
                        }
                    }
                    AdfurikunSdk.Sound.DISABLE -> {
                        if (it is NendAdInterstitialVideo) {
                            it.setMuteStartPlaying(true)
                        }
                    }
                    else -> {
                    }
                }
                it.showAd(activity)
            }
            setPlaying(true)
        }
    }

    override fun isEnable(): Boolean {
        return isEnable(adNetworkKey, "net.nend.android.NendAdVideo")
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * Releases and then nulls the ad, so a later preload does nothing and isPrepared returns false
     * until initWorker builds a new one.
     */
    override fun destroy() {
        super.destroy()
        nendAdVideo?.releaseAd()
        nendAdVideo = null
    }
}
