/*
 * Serves AdMob rewarded video and interstitial ads through the AdNetworkWorker lifecycle.
 * initWorker reads the ad unit id and, for the interstitial type only, builds the InterstitialAd
 * with its listener. preload starts a load, creating a fresh RewardedAd for the rewarded type;
 * isPrepared reports the load state, and play shows the ad. The listener callbacks turn SDK events
 * into the base class notify calls, and the shared prepared and rewarded flags carry state between
 * these steps, so initWorker must run before preload and preload before play.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * AdMobの動画リワード広告・インタースティシャル広告を行うクラス
 */

class AdNetworkWorker_6019 : AdNetworkWorker() {

    // 広告オブジェクト
    private var rewardedAd: RewardedAd? = null
    /**
     * Set only for the interstitial type in initWorker and stays null for rewarded video.
     */
    private var interstitialAd: InterstitialAd? = null

    // 広告リスナー
    private var rewardLoadListener: RewardedAdLoadCallback? = null
    /**
     * Replaced with a new object on every play, unlike the two lazily cached listeners.
     */
    private var rewardedAdCallback: RewardedAdCallback? = null
    private var interstitialListener: AdListener? = null

    // 広告の状態
    private var rewarded = false
    /**
     * Written by preload and by the check that isPrepared posts, and read back by isPrepared.
     */
    private var prepared = false

    // 広告ID
    private var adUnitId: String? = null


    override fun getAdNetworkKey(): String {
        return "6019"
    }

    override fun getAdNetworkName(): String {
        return "AdMob"
    }

    override fun isEnable(): Boolean {
        // The RewardedAd class name is passed to the base check together with the network key.
        return isEnable(getAdNetworkKey(), "com.google.android.gms.ads.rewarded.RewardedAd")
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")
        // Without an activity nothing is created, so a later interstitial preload returns early.
        val currentActivity = activity() ?: return

        // 必須値チェック
        adUnitId = options()?.getString("ad_unit_id")
        // A null, empty or whitespace-only id stops init here, so no interstitial instance exists
        // afterwards.
        if (adUnitId.isNullOrBlank()) {
            LogUtil.debug("adfurikun", "${logPrefix()}: init is failed. ad_unit_id is empty")
            return
        }

        // 広告インスタンス生成
        if (isInterstitialType()) {
            // Built once here and reused for every later load and show.
            val interstitialAd = InterstitialAd(currentActivity)
            interstitialAd.adUnitId = adUnitId
            interstitialAd.adListener = getInterstitialListener()
            this.interstitialAd = interstitialAd
        }
        // 動画の広告インスタンスは preload でインスタンス化する
    }

    /**
     * The load state is read on the main thread, so the value returned below comes from the last
     * finished check or preload, and a refreshed value is seen only on a later call.
     */
    override fun isPrepared(): Boolean {
        // メインスレッドで実行
        AdfurikunSdk.mainThreadHandler?.post(object : Runnable {
            override fun run() {
                // 広告ロード状態を確認
                prepared = if (isInterstitialType()) {
                    interstitialAd?.isLoaded == true
                } else {
                    rewardedAd?.isLoaded == true
                }
                LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $prepared")
            }
        })

        return prepared
    }

    override fun preload() {
        if (isInterstitialType()) {
            val currentAd = interstitialAd ?: return
            // 広告ロード状態を確認
            prepared = currentAd.isLoaded
            // A load starts only when the ad is neither loaded nor loading, so repeated preloads
            // do not stack requests on the same object.
            if (!prepared && !currentAd.isLoading) {
                interstitialAd?.loadAd(buildAdRequest())
            }
        } else {
            val currentAdUnitId = adUnitId ?: return

            // アクティビティ
            val currentActivity = activity() ?: return

            // 広告ロード状態を確認
            prepared = rewardedAd?.isLoaded ?: false
            // Each call that finds no loaded ad replaces rewardedAd with a new instance, so this
            // worker stops holding any earlier instance that was still loading.
            if (!prepared) {
                // リワード広告ロード
                val newRewardedAd = RewardedAd(currentActivity, currentAdUnitId)
                newRewardedAd.loadAd(buildAdRequest(), getRewardLoadListener())
                rewardedAd = newRewardedAd
            }
        }
    }

    override fun play() {
        // The base play runs before the ad is shown.
        super.play()
        if (isInterstitialType()) {
            interstitialAd?.show()
        } else {
            val currentActivity = activity() ?: return
            // With no rewardedAd or no activity nothing is shown and no callback fires.
            rewardedAd?.show(currentActivity, getRewardedAdCallback())
        }
    }

    /**
     * The request carries no targeting or extras.
     */
    private fun buildAdRequest(): AdRequest {
        // リクエスト生成
        return AdRequest.Builder()
            .build()
    }

    /**
     * Created on first use and shared by every rewarded load.
     */
    private fun getRewardLoadListener(): RewardedAdLoadCallback? {
        // ロードリスナー生成
        if (rewardLoadListener == null) {
            rewardLoadListener = RewardLoadListener(this)
        }
        return rewardLoadListener
    }

    private fun getRewardedAdCallback(): RewardedAdCallback? {
        // 動画リワード再生・リワード・クローズリスナー生成
        rewardedAdCallback = object : RewardedAdCallback() {
            override fun onRewardedAdOpened() {
                LogUtil.debug("adfurikun", "${logPrefix()}: RewardedAdCallback.onRewardedAdOpened")
                // Reset on open so a reward from an earlier play does not carry over to this one.
                rewarded = false
                notifyStart()
            }

            override fun onUserEarnedReward(rewardItem: RewardItem) {
                LogUtil.debug("adfurikun", "${logPrefix()}: RewardedAdCallback.onUserEarnedReward")
                rewarded = true
                // For rewarded video, finish is reported when the reward is earned, not when the
                // ad closes.
                notifyFinish()
            }

            override fun onRewardedAdClosed() {
                LogUtil.debug("adfurikun", "${logPrefix()}: RewardedAdCallback.onRewardedAdClosed")
                // Example: the user closes the video early, rewarded is still false, so failed
                // playing is reported, then close; after an earned reward only close and
                // completion follow.
                if (!rewarded) {
                    notifyFailedPlaying()
                }
                notifyClose()
                completePlaying()
            }

            override fun onRewardedAdFailedToShow(errorCode: Int) {
                LogUtil.debug(
                    "adfurikun",
                    "${logPrefix()}: RewardedAdCallback.onRewardedAdFailedToShow errorCode=$errorCode"
                )
                // A show failure reports failed playing and completes without a close
                // notification.
                notifyFailedPlaying()
                completePlaying()
            }
        }
        return rewardedAdCallback
    }

    /**
     * Created once, and the same instance is attached to the interstitial in initWorker.
     */
    private fun getInterstitialListener(): AdListener? {
        // インタースティシャルリスナー生成
        if (interstitialListener == null) {
            interstitialListener = object : AdListener() {
                override fun onAdLoaded() {
                    LogUtil.debug("adfurikun", "${logPrefix()}: AdListener.onAdLoaded")
                    notifyPrepareSuccess()
                }

                override fun onAdOpened() {
                    LogUtil.debug("adfurikun", "${logPrefix()}: AdListener.onAdOpened")
                    notifyStart()
                }

                // Load failures are logged and reported as a load error for this network key.
                override fun onAdFailedToLoad(errorCode: Int) {
                    LogUtil.debug(
                        "adfurikun",
                        "${logPrefix()}: AdListener.onAdFailedToLoad errorCode=$errorCode"
                    )
                    notifyLoadError(AdNetworkError(getAdNetworkKey(), errorCode))
                }

                override fun onAdImpression() {
                    LogUtil.debug("adfurikun", "${logPrefix()}: AdListener.onAdImpression")
                }

                override fun onAdClicked() {
                    LogUtil.debug("adfurikun", "${logPrefix()}: AdListener.onAdClicked")
                    notifyAdClick()
                }

                override fun onAdClosed() {
                    LogUtil.debug("adfurikun", "${logPrefix()}: AdListener.onAdClosed")
                    // An interstitial has no reward event, so closing counts as finishing,
                    // followed by close and completion in the same order as the rewarded path.
                    notifyFinish()
                    notifyClose()
                    completePlaying()
                }
            }
        }
        return interstitialListener
    }

    companion object
}
