/*
 * Adapts the Zucks SDK to the AdNetworkWorker lifecycle and serves either a fullscreen
 * interstitial or a rewarded ad, picking between them with isInterstitial() on every call.
 * initWorker reads frame_id into frameId, and preload needs that value to be non-blank. preload
 * builds a fresh SDK ad object wired to a listener that is created lazily, starts it loading and
 * keeps it for isPrepared and play. The SDK callbacks are turned into the base class's notify
 * calls, which report load success or failure, start, finish, close and playback failure.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import net.zucks.listener.AdFullscreenInterstitialListener
import net.zucks.sdk.rewardedad.ZucksRewardedAd
import net.zucks.sdk.rewardedad.ZucksRewardedAdException
import net.zucks.view.AdFullscreenInterstitial

class AdNetworkWorker_Zucks(override val adNetworkKey: String) : AdNetworkWorker() {
  override val adNetworkName: String
    get() = "Zucks"
  override val isProvideTestMode = false
  private var rewardedAd: ZucksRewardedAd? = null
  private var interstitial: AdFullscreenInterstitial? = null
  private var frameId: String = ""

  /**
   * Clears both listeners as well as the ads, so a later preload goes through the getters again
   * and builds new listener objects.
   */
  override fun destroy() {
    super.destroy()

    rewardedAd = null
    rewardedListener = null
    interstitial?.dismiss()
    interstitial = null
    interstitialListener = null
  }

  /**
   * A null bundle or any exception thrown while reading frame_id counts as invalid params.
   */
  override fun isCheckParams(extraParam: Bundle?): Boolean {
    if (extraParam == null) return false
    return try {
      isAdNetworkParamsValid(extraParam.getString("frame_id"))
    } catch (e: Exception) {
      false
    }
  }

  override fun initWorker() {
    LogUtil.debug("adfurikun", "$logPrefix: init")

    // A missing options bundle or a missing key gives "", which is blank, so init fails and every
    // later preload does nothing.
    frameId = options?.getString("frame_id") ?: ""
    if (frameId.isBlank()) {
      "$logPrefix: init is failed. frame_id is empty".also {
        LogUtil.debug_e("adfurikun", it)
        onInitFailed(it)
      }
    }
  }

  override fun isPrepared(): Boolean {
    val prepared = if (isInterstitial()) {
      interstitial?.isLoaded == true
    } else {
      rewardedAd?.isAvailable == true
    }

    LogUtil.debug("adfurikun", "$logPrefix: try isPrepared: $prepared")
    return prepared
  }

  override fun play() {
    super.play()

    // With no current activity nothing is shown and mIsPlaying stays unchanged, even for the
    // interstitial, whose show() does not take the activity.
    AdfurikunSdk.getCurrentActivity()?.also { activity ->
      if (isInterstitial()) {
        interstitial?.show()
      } else {
        rewardedAd?.show(activity)
      }
      mIsPlaying = true
    }
  }

  override fun preload() {
    // A load already in progress is never restarted, so a second preload cannot replace the
    // pending ad object.
    if (mIsLoading) {
      LogUtil.debug("adfurikun", "$logPrefix: preload - already loading... skip")
      return
    }

    if (frameId.isNotBlank()) {
      // If there is no activity, preload returns before super.preload(), so the base class sees no
      // load at all.
      val activity = AdfurikunSdk.getCurrentActivity() ?: return
      if (isInterstitial()) {
        val newInterstitial = AdFullscreenInterstitial(activity, frameId, interstitialListener)
        // Base preload runs only after an ad object has been built, and just before load(). The
        // new object replaces the stored one after load() is called.
        super.preload()
        newInterstitial.load()
        interstitial = newInterstitial
      } else {
        val newRewardedAd = ZucksRewardedAd(frameId, rewardedListener ?: return)
        super.preload()
        newRewardedAd.load(activity)
        rewardedAd = newRewardedAd
      }
    }
  }

  /**
   * Built on first access and reused for every rewarded ad object after that. Calls are passed on
   * in this order: loaded to prepare success, started to start, should-reward to finish, and
   * closed to close then afterClose.
   */
  private var rewardedListener: ZucksRewardedAd.Listener? = null
    get() {
      if (field == null) {
        field = object : ZucksRewardedAd.Listener {

          override fun onClicked(ad: ZucksRewardedAd) {
            LogUtil.detail("adfurikun", "$logPrefix: ZucksRewardedAd.Listener.onClicked")
          }

          override fun onClosed(ad: ZucksRewardedAd) {
            LogUtil.detail("adfurikun", "$logPrefix: ZucksRewardedAd.Listener.onClosed")
            notifyClose()
            afterClose()
          }

          override fun onLoadFailed(ad: ZucksRewardedAd, error: ZucksRewardedAdException) {
            LogUtil.detail("adfurikun", "$logPrefix: ZucksRewardedAd.Listener.onLoadFailed code: ${error.code}")

            val errorCode = error.code
            // The SDK's error code goes into both the load-fail report and the AdNetworkError.
            sendLoadFail(adNetworkKey, errorCode, isFallback = true)
            notifyLoadError(AdNetworkError(adNetworkKey, errorCode))
          }

          override fun onLoaded(ad: ZucksRewardedAd) {
            LogUtil.detail("adfurikun", "$logPrefix: ZucksRewardedAd.Listener.onLoaded")
            notifyPrepareSuccess()
          }

          override fun onOpened(ad: ZucksRewardedAd) {
            LogUtil.detail("adfurikun", "$logPrefix: ZucksRewardedAd.Listener.onOpened")
          }

          override fun onPlaybackFailed(ad: ZucksRewardedAd, error: ZucksRewardedAdException) {
            LogUtil.detail("adfurikun", "$logPrefix: ZucksRewardedAd.Listener.onPlaybackFailed code: ${error.code}")

            notifyFailedPlaying(error.code)
          }

          override fun onShouldReward(ad: ZucksRewardedAd) {
            LogUtil.detail("adfurikun", "$logPrefix: ZucksRewardedAd.Listener.onShouldReward")
            notifyFinish()
          }

          override fun onStarted(ad: ZucksRewardedAd) {
            LogUtil.detail("adfurikun", "$logPrefix: ZucksRewardedAd.Listener.onStarted")
            notifyStart()
          }

        }
      }
      return field
    }

  /**
   * Built lazily like rewardedListener. This listener has no reward callback, so onCloseAd reports
   * finish, then close, then afterClose, in that order.
   */
  private var interstitialListener: AdFullscreenInterstitialListener? = null
    get() {
      if (field == null) {
        field = object : AdFullscreenInterstitialListener() {
          override fun onCancelDisplayRate() {
            super.onCancelDisplayRate()
            LogUtil.detail("adfurikun", "$logPrefix: AdFullscreenInterstitialListener.onCancelDisplayRate")
          }

          override fun onCloseAd() {
            super.onCloseAd()
            LogUtil.detail("adfurikun", "$logPrefix: AdFullscreenInterstitialListener.onCloseAd")
            notifyFinish()
            notifyClose()
            afterClose()
          }

          override fun onLoadFailure(e: Exception?) {
            super.onLoadFailure(e)
            LogUtil.detail("adfurikun", "$logPrefix: AdFullscreenInterstitialListener.onLoadFailure")
            // The interstitial load failure carries no code, so both the report and the error are
            // sent with the key only.
            sendLoadFail(adNetworkKey, isFallback = true)
            notifyLoadError(AdNetworkError(adNetworkKey))
          }

          override fun onReceiveAd() {
            super.onReceiveAd()
            LogUtil.detail("adfurikun", "$logPrefix: AdFullscreenInterstitialListener.onReceiveAd")
            notifyPrepareSuccess()
          }

          override fun onShowAd() {
            super.onShowAd()
            LogUtil.detail("adfurikun", "$logPrefix: AdFullscreenInterstitialListener.onShowAd")
            notifyStart()
          }

          override fun onShowFailure(e: Exception?) {
            super.onShowFailure(e)
            LogUtil.detail("adfurikun", "$logPrefix: AdFullscreenInterstitialListener.onShowFailure")
            notifyFailedPlaying()
          }

          override fun onTapAd() {
            super.onTapAd()
            LogUtil.detail("adfurikun", "$logPrefix: AdFullscreenInterstitialListener.onTapAd")
          }

        }
      }

      return field
    }

  companion object
}
