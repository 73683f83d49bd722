/*
 * Shows AdColony banners, or medium rectangles when isRectangle() is true, through the
 * BannerWorker flow. initWorker validates app_id, zone_id and all_zones, builds AdColonyAppOptions
 * from the SDK-wide privacy and test settings, and configures AdColony. preload asks for an ad
 * view for zoneId. The lazily created adListener keeps the filled view, which makes isPrepared
 * true and is exposed as nativeAdView, and reports success or no-fill. play marks the ad played
 * once and starts the viewability check.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyZone

open class BannerWorker_AdColony(override val adNetworkKey: String) : BannerWorker() {
  override val adNetworkName: String
    get() = "AdColony"
  override val isProvideTestMode = false
  override val nativeAdView: View?
    get() = adView

  private var zoneId: String? = null
  private var allZones: Array<String>? = null
  private var adView: AdColonyAdView? = null

  override fun destroy() {
    super.destroy()

    adView?.destroy()
    adView = null
  }

  override fun isCheckParams(extraParam: Bundle?): Boolean {
    if (extraParam == null) return false
    return try {
      isAdNetworkParamsValid(extraParam.getString("app_id"))
          && isAdNetworkParamsValid(extraParam.getString("zone_id"))
    } catch (e: Exception) {
      false
    }
  }

  override fun initWorker() {
    LogUtil.debug("adfurikun", "$logTag: init")

    // Without a current activity init returns silently: there is no failure notice and no SDK
    // version is recorded.
    val activity = AdfurikunSdk.getCurrentActivity() ?: return

    params?.getString("app_id")?.also { id ->
      allZones = params?.getStringArray("all_zones")
      zoneId = params?.getString("zone_id")
      // Init fails only when both are empty. With all_zones set and zone_id blank, configuration
      // goes ahead, but preload later skips because zoneId is blank.
      if (allZones.isNullOrEmpty() && zoneId.isNullOrBlank()) {
        "$logTag: init is failed. zone_id & all_zones is empty".also {
          LogUtil.debug_e("adfurikun", it)
          notifyInitFailed(it)
        }
      } else {
        val option = AdColonyAppOptions()

        // COPPA example: with isChildDirected false and families policy true, COPPA is first set
        // to false and then overwritten to true. With isChildDirected true and families policy
        // false, COPPA stays true.
        AdfurikunMovieOptions.isChildDirected?.also {
          option.setPrivacyFrameworkRequired("COPPA", it)
        }
        AdfurikunMovieOptions.isGoogleFamiliesPolicy?.also {
          option.setIsChildDirectedApp(it)
          if (AdfurikunMovieOptions.isChildDirected != true) {
            option.setPrivacyFrameworkRequired("COPPA", it)
          }
        }
        // GDPR is marked as required whenever consent is known, with the consent string "1" for
        // true and "0" for false.
        AdfurikunMovieOptions.hasUserConsent?.also {
          option.setPrivacyFrameworkRequired("GDPR", true)
          option.setPrivacyConsentString("GDPR", if (it) "1" else "0")
        }

        option.setTestModeEnabled(AdfurikunSdk.isAdNetworkTestMode() || mIsTestMode)
        AdColony.configure(activity, option, id)
      }

      // This sits outside the else branch, so the SDK version is recorded even when init failed
      // for empty zones.
      mSdkVersion = AdColony.getSDKVersion()
      LogUtil.debug("adfurikun", "$logTag: >>>>>> sdk_version:$mSdkVersion")
    } ?: "$logTag: init is failed. app_id is empty".also {
      LogUtil.debug_e("adfurikun", it)
      notifyInitFailed(it)
    }
  }

  override fun isPrepared(): Boolean {
    val prepared = (adView != null)
    LogUtil.debug("adfurikun", "$logTag: try isPrepared: $prepared")
    return prepared
  }

  override fun play() {
    if (adView != null) {
      // The played flag means the viewable checker is created only once until something resets it.
      if (!isPlayed()) {
        setPlayed(true)
        createViewableChecker()
      }
    } else {
      notifyMovieFailed(
          AdfurikunMovieError(
              AdfurikunMovieError.MovieErrorType.AD_NOT_READY
          )
      )
    }
  }

  override fun preload() {
    if (mIsLoading) {
      LogUtil.debug("adfurikun", "$logTag: preload - already loading... skip")
      return
    }
    if (zoneId.isNullOrBlank()) {
      LogUtil.debug("adfurikun", "$logTag: preload - zone_id is null. can not init")
      return
    }

    super.preload()
    // The loading flag is set here, so a second preload is skipped until the flag is cleared.
    mIsLoading = true
    AdColony.requestAdView(zoneId, adListener, if (isRectangle()) AdColonyAdSize.MEDIUM_RECTANGLE else AdColonyAdSize.BANNER)
  }

  private var adViewListener: AdColonyAdViewListener? = null

  /**
   * The listener is created once and reused for every request. The !! holds because the branch
   * above has just assigned the field.
   */
  val adListener: AdColonyAdViewListener
    get() {
      if (adViewListener == null) {
        adViewListener =
            object : AdColonyAdViewListener() {
              override fun onClicked(ad: AdColonyAdView?) {
                super.onClicked(ad)
                LogUtil.debug("adfurikun", "$logTag: onClicked")
                notifyClick()
              }

              override fun onClosed(ad: AdColonyAdView?) {
                super.onClosed(ad)
                LogUtil.debug("adfurikun", "$logTag: onClosed")
              }

              override fun onLeftApplication(ad: AdColonyAdView?) {
                super.onLeftApplication(ad)
                LogUtil.debug("adfurikun", "$logTag: onLeftApplication")
              }

              override fun onOpened(ad: AdColonyAdView?) {
                super.onOpened(ad)
                LogUtil.debug("adfurikun", "$logTag: onOpened")
              }

              override fun onRequestFilled(ad: AdColonyAdView) {
                LogUtil.debug("adfurikun", "$logTag: onRequestFilled")
                // Keeping the view here is what makes isPrepared, play and nativeAdView work.
                adView = ad
                val info = if (isRectangle()) {
                  AdfurikunRectangleAdInfo(this@BannerWorker_AdColony, adNetworkKey, ad.zoneId)
                } else {
                  AdfurikunBannerAdInfo(this@BannerWorker_AdColony, adNetworkKey, ad.zoneId)
                }
                notifyLoadSuccess(info)
              }

              override fun onRequestNotFilled(zone: AdColonyZone?) {
                super.onRequestNotFilled(zone)
                LogUtil.debug("adfurikun", "$logTag: onRequestNotFilled")
                sendLoadFail(adNetworkKey, errorMessage = "no fill")
                notifyLoadFailure(AdNetworkError(adNetworkKey, errorMessage = "no fill"))
              }
            }
      }
      return adViewListener!!
    }

  companion object
}
