/*
 * Connects the Five SDK to the AdNetworkWorker lifecycle, serving either an interstitial or a
 * video-reward ad depending on isInterstitial(). initWorker reads the app and slot IDs and
 * initializes FiveAd once per process. preload builds a fresh ad object for the slot whenever none
 * is loaded or playing, and starts an async load with one cached listener. isPrepared and play act
 * on whichever object matches the format. The listener turns Five events into notify calls without
 * checking which instance raised them. When the activity changes, isNecessaryReload drops both
 * objects so the next preload builds new ones against the new activity.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import com.five_corp.ad.FiveAd
import com.five_corp.ad.FiveAdConfig
import com.five_corp.ad.FiveAdErrorCode
import com.five_corp.ad.FiveAdFormat
import com.five_corp.ad.FiveAdInterface
import com.five_corp.ad.FiveAdInterstitial
import com.five_corp.ad.FiveAdListener
import com.five_corp.ad.FiveAdState
import com.five_corp.ad.FiveAdVideoReward
import java.util.EnumSet

class AdNetworkWorker_6008: AdNetworkWorker() {
    companion object {
        private val KEY_APP_ID = "app_id"
        private val KEY_SLOT_ID = "slot_id"
    }

    /**
     * Slot from the options; while it is blank, preload never creates an ad object.
     */
    private var slotId: String? = null
    /**
     * Only one of these two fields is used, chosen by isInterstitial(); each preload that finds no
     * loaded or playing ad replaces the field with a new instance.
     */
    private var interstitialAd: FiveAdInterstitial? = null
    private var videoRewardAd: FiveAdVideoReward? = null
    private var fiveAdListener: FiveAdListener? = null

    // 動画インスタンスの初期化
    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getWorkerLabel()}: five init")

        getCurrentActivity()?.let {
            val appId = getOptions()?.getString(KEY_APP_ID)

            // app_id is only checked for null, while slot_id must also be non-blank before the SDK
            // is initialized.
            if (appId != null) {
                slotId = getOptions()?.getString(KEY_SLOT_ID)
                if (slotId.isNullOrBlank()) {
                    LogUtil.debug_e("adfurikun", "${getWorkerLabel()}: init is failed. ${KEY_SLOT_ID} is empty")
                } else {
                    // Initialization happens once per process, so a later worker's app_id, formats
                    // and test flag do not reconfigure the SDK.
                    if (!FiveAd.isInitialized()) {
                        val config = FiveAdConfig(appId)
                        config.formats = EnumSet.of(
                                FiveAdFormat.VIDEO_REWARD,
                                FiveAdFormat.W320_H180,
                                FiveAdFormat.CUSTOM_LAYOUT
                        );
                        // Test mode is on if either the SDK-wide ad-network test mode or this
                        // worker's test mode is set.
                        config.isTest = if (AdfurikunSdk.isAdNetworkTestMode()) true else mIsTestMode
                        FiveAd.initialize(it, config)
                    }
                }
            } else {
                LogUtil.debug_e("adfurikun", "${getWorkerLabel()}: init is failed. ${KEY_APP_ID} is empty")
            }

            // The package name is passed whenever an activity exists, even if init failed above.
            updatePackageName(getOptions()?.getString("package_name"))
        }
    }

    // 動画読み込み(リクエスト)
    override fun preload() {
        // Without an activity, an initialized SDK and a non-blank slot, preload returns without
        // loading or notifying anything.
        getCurrentActivity()?.let {
            if (FiveAd.isInitialized()) {
                if (!slotId.isNullOrBlank()) {
                    if (isInterstitial()) {
                        // For example, state LOADED or a show in progress means no new request;
                        // after a show ends and the state is no longer LOADED, a new object is
                        // built and loaded.
                        val hasAd = if (interstitialAd == null) {
                            false
                        } else {
                            (interstitialAd?.state == FiveAdState.LOADED) || isPlaying()
                        }

                        if (!hasAd) {
                            interstitialAd = FiveAdInterstitial(it, slotId)
                            interstitialAd?.let {
                                it.setListener(getFiveAdListener())
                                // The load result arrives later through onLoad or onFailedToLoad
                                // on the shared listener.
                                it.loadAdAsync()
                            }
                        }
                    } else {
                        val hasAd = if (videoRewardAd == null) {
                            false
                        } else {
                            (videoRewardAd?.state == FiveAdState.LOADED) || isPlaying()
                        }

                        if (!hasAd) {
                            videoRewardAd = FiveAdVideoReward(it, slotId)
                            videoRewardAd?.let {
                                it.setListener(getFiveAdListener())
                                it.loadAdAsync()
                            }
                        }
                    }
                }
            }
        }
    }

    // 動画準備完了のチェック
    override fun isPrepared(): Boolean {
        // 動画の存在チェック
        val hasVideo = if (isInterstitial()) {
            // Ready only when the matching object exists, reports LOADED and no show is in
            // progress.
            if (interstitialAd == null) {
                false
            } else {
                (interstitialAd?.state == FiveAdState.LOADED) && !isPlaying()
            }
        } else {
            if (videoRewardAd == null) {
                false
            } else {
                (videoRewardAd?.state == FiveAdState.LOADED) && !isPlaying()
            }
        }
        LogUtil.debug("adfurikun", "${getWorkerLabel()}: try isPrepared: $hasVideo")
        return hasVideo
    }

    // 動画再生中とする
    override fun play() {
        super.play()

        if (isInterstitial()) {
            // If the matching object is null, show is skipped, but the mute update and
            // setPlaying(true) still run.
            interstitialAd?.show()
        } else {
            videoRewardAd?.show()
        }

        // Sound is applied to the same object just shown, following the SDK-wide sound option.
        updateMuteStatus()

        // Marking playing keeps preload from replacing the object and makes isPrepared return
        // false until playback state is reset.
        setPlaying(true)
    }

    // 動画再生のコールバック
    private fun getFiveAdListener(): FiveAdListener {
        // One listener instance is shared by the interstitial and video-reward objects; the type
        // checks below only choose the log text.
        if (fiveAdListener == null) {
            fiveAdListener = object : FiveAdListener {
                // 動画再生準備完了
                override fun onLoad(fiveAdInterface: FiveAdInterface?) {
                    fiveAdInterface?.let {
                        if (it is FiveAdVideoReward) {
                            LogUtil.debug("adfurikun", "${getWorkerLabel()}: FiveAd onStart Reward")
                        } else if (it is FiveAdInterstitial) {
                            LogUtil.debug("adfurikun", "${getWorkerLabel()}: FiveAd onStart Interstitial")
                        }
                        // A successful load of either type reports prepare success.
                        notifyPrepareSuccess()
                    }
                }

                // 動画再生開始
                override fun onStart(fiveAdInterface: FiveAdInterface?) {
                    fiveAdInterface?.let {
                        if (it is FiveAdVideoReward) {
                            LogUtil.debug("adfurikun", "${getWorkerLabel()}: FiveAd onStart Reward")
                        } else if (it is FiveAdInterstitial) {
                            LogUtil.debug("adfurikun", "${getWorkerLabel()}: FiveAd onStart Interstitial")
                        }
                        notifyStart()
                    }
                }

                // 動画再生完了(スキップも含まれる)
                override fun onViewComplete(fiveAdInterface: FiveAdInterface?) {
                    fiveAdInterface?.let {
                        if (it is FiveAdVideoReward) {
                            LogUtil.debug("adfurikun", "${getWorkerLabel()}: FiveAd onReward Reward")
                            // Only a video reward reports a finished view; an interstitial
                            // reaching the end is only logged.
                            notifyFinishPlaying()
                        } else if (it is FiveAdInterstitial) {
                            LogUtil.debug("adfurikun", "${getWorkerLabel()}: FiveAd onReward Interstitial")
                        }
                    }
                }

                // 動画が閉じられた
                override fun onClose(fiveAdInterface: FiveAdInterface?) {
                    fiveAdInterface?.let {
                        if (it is FiveAdVideoReward) {
                            LogUtil.debug("adfurikun", "${getWorkerLabel()}: FiveAd onClose Reward")
                        } else if (it is FiveAdInterstitial) {
                            LogUtil.debug("adfurikun", "${getWorkerLabel()}: FiveAd onClose Interstitial")
                        }
                        // Both close notifications are sent for either type on close.
                        notifyAdClose()
                        notifyCloseFinished()
                    }
                }

                // ローディング失敗
                override fun onFailedToLoad(fiveAdInterface: FiveAdInterface?, errorCode: FiveAdErrorCode?) {
                    fiveAdInterface?.let {
                        if (it is FiveAdVideoReward) {
                            LogUtil.debug("adfurikun", "${getWorkerLabel()}: FiveAd FailedToLoad Reward")
                        } else if (it is FiveAdInterstitial) {
                            LogUtil.debug("adfurikun", "${getWorkerLabel()}: FiveAd FailedToLoad Interstitial")
                        }
                        // Load failures are reported as play errors, using the error code's
                        // ordinal or -1 when the code is null.
                        notifyPlayError(errorCode?.ordinal ?: -1, "")
                    }
                }

                // 再生失敗
                override fun onFailedToPlay(fiveAdInterface: FiveAdInterface?, errorCode: FiveAdErrorCode?) {
                    fiveAdInterface?.let {
                        if (it is FiveAdVideoReward) {
                            LogUtil.debug("adfurikun", "${getWorkerLabel()}: FiveAd FailedToPlay Reward")
                        } else if (it is FiveAdInterstitial) {
                            LogUtil.debug("adfurikun", "${getWorkerLabel()}: FiveAd FailedToPlay Interstitial")
                        }
                        // Play failures use the same code rule: the ordinal, or -1 when the code
                        // is null.
                        notifyPlayError(errorCode?.ordinal ?: -1, "")
                    }
                }

                // 動画インスタンス無効
                override fun onInvalidState(fiveAdInterface: FiveAdInterface?, fiveAdState: FiveAdState?) {
                    fiveAdInterface?.let {
                        if (it is FiveAdVideoReward) {
                            LogUtil.debug("adfurikun", "${getWorkerLabel()}: FiveAd onInvalidState Reward")
                        } else if (it is FiveAdInterstitial) {
                            LogUtil.debug("adfurikun", "${getWorkerLabel()}: FiveAd onInvalidState Interstitial")
                        }
                        // An invalid-state event is reported as a play error with code 0.
                        notifyPlayError(0, "")
                    }
                }
            }
        }

        return fiveAdListener!!
    }

    /**
     * Returns false only for a non-null activity that differs from the current one; then both ad
     * objects lose their listener and are dropped, so the next preload builds them for the new
     * activity. A null or unchanged activity returns true.
     */
    override fun isNecessaryReload(activity: Activity?): Boolean {
        var isNecessary = true
        activity?.let {
            if (activity != getCurrentActivity()) {
                interstitialAd?.setListener(null)
                videoRewardAd?.setListener(null)
                interstitialAd = null
                videoRewardAd = null

                updateActivity(it)
                isNecessary = false
            }
        }
        return isNecessary
    }

    private fun updateMuteStatus() {
        // Sound is changed only while a current activity exists.
        if (getCurrentActivity() != null) {
            if (isInterstitial()) {
                interstitialAd?.let {
                    setMuteStatus(it)
                }
            } else {
                videoRewardAd?.let {
                    setMuteStatus(it)
                }
            }
        }
    }

    fun setMuteStatus(item: FiveAdInterface) {
        // ENABLE turns sound on and DISABLE turns it off; any other status leaves the ad's sound
        // setting unchanged.
        when (AdfurikunMovieOptions.getSoundStatus()) {
            AdfurikunSdk.Sound.ENABLE -> item.enableSound(true)
            AdfurikunSdk.Sound.DISABLE -> item.enableSound(false)
            else -> {}
        }
    }

    override fun getAdNetworkKey(): String {
        return "6008"
    }

    override fun getAdNetworkName(): String {
        return "Five"
    }

    override fun isEnable(): Boolean {
        // Passes the network key and the FiveAd class name to the base class check.
        return isEnable(getAdNetworkKey(), "com.five_corp.ad.FiveAd")
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }
}
