/*
 * Wraps AdColony interstitials as an ad network worker. It configures the SDK once with privacy
 * and test-mode options, then requests an interstitial for the configured zone on each preload.
 * One lazily built listener feeds the base class's notify calls: a fill stores the interstitial
 * and reports success, a no-fill reports a load failure, and a close reports the result and resets
 * state. isPrepared and play both use the stored interstitial, and preload and destroy both
 * discard it.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyZone

class AdNetworkWorker_AdColony(override val adNetworkKey: String) : AdNetworkWorker() {

    private var zoneId: String? = null
    private var allZones: Array<String>? = null
    private var interstitial: AdColonyInterstitial? = null
    private var mAdListener: AdColonyInterstitialListener? = null

    // Created lazily on first use
    val adListener: AdColonyInterstitialListener
        get() {
            // The listener is built once and reused, so every requestInterstitial call on this
            // worker reports through the same object.
            if (mAdListener == null) {
                mAdListener = object : AdColonyInterstitialListener() {
                    override fun onClicked(adColonyInterstitial: AdColonyInterstitial?) {
                        LogUtil.detail("adfurikun", "$logPrefix: adListener.onClicked")
                    }

                    override fun onClosed(adColonyInterstitial: AdColonyInterstitial?) {
                        // Finish is reported only when cancel() returns true. A null interstitial
                        // or a false result is reported as a failed play, and the close and reset
                        // happen in either case.
                        if (adColonyInterstitial?.cancel() == true) {
                            LogUtil.detail("adfurikun", "$logPrefix: adListener.onClosed Success")
                            notifyFinishPlaying()
                        } else {
                            LogUtil.detail("adfurikun", "$logPrefix: adListener.onClosed Failed")
                            notifyFailedPlaying()
                        }
                        notifyAdClose()
                        resetAdState()
                    }

                    override fun onExpiring(adColonyInterstitial: AdColonyInterstitial?) {
                        LogUtil.detail("adfurikun", "$logPrefix: adListener.onExpiring")
                    }

                    override fun onOpened(adColonyInterstitial: AdColonyInterstitial?) {
                        LogUtil.detail("adfurikun", "$logPrefix: adListener.onOpened")

                        // The flag keeps notifyStartPlaying from firing again while it stays set,
                        // even if onOpened is called more than once.
                        if (!mIsNotifiedStart) {
                            mIsNotifiedStart = true
                            notifyStartPlaying()
                        }
                    }

                    override fun onRequestFilled(adColonyInterstitial: AdColonyInterstitial) {
                        // Callbacks whose zone ID differs from the configured zone_id are ignored,
                        // and so are all callbacks when zone_id is blank. For example, with
                        // zone_id "a", a fill for zone "b" neither stores the interstitial nor
                        // reports success.
                        if (!zoneId.isNullOrBlank() && zoneId == adColonyInterstitial.zoneID) {
                            LogUtil.detail("adfurikun", "$logPrefix: adListener.onRequestFilled")

                            interstitial = adColonyInterstitial
                            notifyPrepareSuccess()
                        }
                    }

                    override fun onRequestNotFilled(adColonyZone: AdColonyZone?) {
                        if (!zoneId.isNullOrBlank() && zoneId == adColonyZone?.zoneID) {
                            LogUtil.detail("adfurikun", "$logPrefix: adListener.onRequestNotFilled")

                            sendLoadFail(adNetworkKey, isNoFill = true)
                            notifyLoadFail(AdNetworkError(adNetworkKey))
                        }
                    }
                }
            }
            return mAdListener!!
        }

    override val adNetworkName: String
        get() = "AdColony"

    override fun initWorker() {
        LogUtil.debug("adfurikun", "$logPrefix: init")
        // Without a current activity, init does nothing and reports neither success nor failure.
        AdfurikunSdk.getCurrentActivity()?.let { activity ->
            adNetworkParams?.getString("app_id")?.let { appId ->
                allZones = adNetworkParams?.getStringArray("all_zones")
                zoneId = adNetworkParams?.getString("zone_id")

                // Init fails only when both values are missing. With all_zones alone the SDK is
                // still configured, but preload then returns early because zone_id is blank.
                if ((allZones.isNullOrEmpty()) && zoneId.isNullOrBlank()) {
                    val message = "$logPrefix: init is failed. zone_id & all_zones is empty"
                    LogUtil.debug_e("adfurikun", message)
                    notifyInitFail(message)
                } else {
                    val appOptions = AdColonyAppOptions()
                    AdfurikunMovieOptions.isChildDirected?.let {
                        appOptions.setPrivacyFrameworkRequired(AdColonyAppOptions.COPPA, it)
                    }
                    AdfurikunMovieOptions.isGoogleFamiliesPolicy?.let {
                        appOptions.setIsChildDirectedApp(it)
                        // COPPA from the families policy applies only when isChildDirected is not
                        // true. For example, isChildDirected=false with families=true sets COPPA
                        // to true, while isChildDirected=true keeps COPPA true whatever the
                        // families value is.
                        if (AdfurikunMovieOptions.isChildDirected != true) {
                            appOptions.setPrivacyFrameworkRequired(AdColonyAppOptions.COPPA, it)
                        }
                    }
                    // Any non-null consent value marks GDPR as required, and the value itself
                    // becomes consent string "1" or "0".
                    AdfurikunMovieOptions.hasUserConsent?.let {
                        appOptions.setPrivacyFrameworkRequired(AdColonyAppOptions.GDPR, true)
                        appOptions.setPrivacyConsentString(AdColonyAppOptions.GDPR, if (it) "1" else "0")
                    }
                    appOptions.setTestModeEnabled(AdfurikunSdk.isAdNetworkTestMode() || mIsTestMode)
                    AdColony.configure(activity, appOptions, appId)
                }

                // This runs even when init failed for empty zones, because it sits outside the
                // else branch.
                mSdkVersion = AdColony.getSDKVersion()
                LogUtil.debug("adfurikun", "$logPrefix: >>>>>> sdk_version:$mSdkVersion")
            } ?: run {
                val message = "$logPrefix: init is failed. app_id is empty"
                LogUtil.debug_e("adfurikun", message)
                notifyInitFail(message)
            }
        }
    }

    /**
     * Unlike initWorker, which accepts all_zones alone, this requires both app_id and zone_id. Any
     * exception is treated as invalid params.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        try {
            if (options != null
                && isAdNetworkParamsValid(options.getString("app_id"))
                && isAdNetworkParamsValid(options.getString("zone_id"))
            ) {
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

    override val isPrepared: Boolean
        get() {
            // The result is false when there is no interstitial, when it has expired, or while it
            // is playing.
            val prepared = interstitial?.isExpired?.not()
                ?.and((!mIsPlaying)) ?: false
            LogUtil.debug("adfurikun", "$logPrefix: try isPrepared: $prepared")
            return prepared
        }

    override fun play() {
        super.play()
        // The flag is set before show(), so isPrepared reports false for the whole playback.
        mIsPlaying = true
        interstitial?.show()
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "$logPrefix: preload - already loading... skip")
            return
        }

        // The previous interstitial is dropped first, so isPrepared stays false until a new fill
        // for this zone arrives.
        destroyInterstitial()

        if (zoneId.isNullOrBlank()) {
            LogUtil.debug("adfurikun", "$logPrefix: preload - zone_id is null. can not init")
            return
        }
        // When zone_id is blank, the method returns before reaching this call, so the base preload
        // bookkeeping is skipped.
        super.preload()
        AdColony.requestInterstitial(zoneId, adListener)
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun destroy() {
        super.destroy()
        destroyInterstitial()
    }

    /**
     * destroy() is called only when an interstitial exists. The reference is then cleared so
     * isPrepared and play cannot use it again.
     */
    private fun destroyInterstitial() {
        interstitial?.destroy()
        interstitial = null
    }

    companion object
}
