/*
 * Acts as a Google Mobile Ads mediation adapter that serves app open ads through
 * AdfurikunAppOpenAd. loadAppOpenAd stores AdMob's load callback, creates the Adfurikun ad on
 * first use with the app id from the "parameter" server value, and starts a load with a timeout.
 * The Adfurikun listener reports success or failure back through that callback. On success it
 * keeps the returned MediationAppOpenAdCallback, which later receives the open, show-failure and
 * close events, while showAd plays the ad on the given Activity. Events that arrive before a
 * successful load find no adCallback and are dropped.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAd
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration

internal class AdfurikunAdMobAppOpenAd : Adapter(), MediationAppOpenAd {

    private var adfurikunAd: AdfurikunAppOpenAd? = null
    /**
     * Set to this adapter once a valid app id arrives, and handed to AdMob in onPrepareSuccess.
     */
    private var mediationAd: MediationAppOpenAd? = null
    private var loadCallback: MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback>? = null
    private var adCallback: MediationAppOpenAdCallback? = null

    private var adfurikunListener: AdfurikunAppOpenAdListener? = null
    /**
     * The listener is created lazily on first use and reused afterwards, so repeated loads share
     * one instance.
     */
    private fun getAppOpenAdListener(): AdfurikunAppOpenAdListener {
        if (adfurikunListener == null) {
            adfurikunListener = object : AdfurikunAppOpenAdListener {
                override fun onPrepareSuccess(appId: String?) {
                    LogUtil.d("adfurikun", "AdfurikunAdMobAppOpenAd: AdfurikunAppOpenAdListener.onPrepareSuccess appId=$appId")
                    // AdMob's onSuccess returns the callback used for later show events, so it is
                    // stored in adCallback here.
                    mediationAd?.let { adCallback = loadCallback?.onSuccess(it) }
                }

                override fun onPrepareFailure(appId: String?, error: AdfurikunMovieError?) {
                    LogUtil.d("adfurikun", "AdfurikunAdMobAppOpenAd: AdfurikunAppOpenAdListener.onPrepareFailure appId=$appId, errorCode=${error?.errorCode}")
                    // Every prepare failure reaches AdMob as code 3 "no fill", whatever Adfurikun
                    // error code it carries.
                    loadCallback?.onFailure(AdError(3, "no fill", ""))
                }

                override fun onStartPlaying(data: AppOpenAdData) {
                    LogUtil.d("adfurikun", "AdfurikunAdMobAppOpenAd: AdfurikunAppOpenAdListener.onStartPlaying appId=${data.adfurikunAppId}")
                    adCallback?.onAdOpened()
                }

                override fun onFailedPlaying(data: AppOpenAdData, error: AdfurikunMovieError?) {
                    LogUtil.d("adfurikun", "AdfurikunAdMobAppOpenAd: AdfurikunAppOpenAdListener.onFailedPlaying appId=${data.adfurikunAppId}")
                    adCallback?.onAdFailedToShow(AdError(0, "internal error", ""))
                }

                override fun onAdClose(data: AppOpenAdData) {
                    LogUtil.d("adfurikun", "AdfurikunAdMobAppOpenAd: AdfurikunAppOpenAdListener.onAdClose appId=${data.adfurikunAppId}")
                    adCallback?.onAdClosed()
                }
            }
        }
        return adfurikunListener!!
    }

    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfigurations: List<MediationConfiguration>
    ) {

        LogUtil.d("adfurikun", "AdfurikunAdMobAppOpenAd: initialize")

        // A context that is not an Activity is passed on as null. Initialization is then reported
        // as successful in every case.
        AdfurikunSdk.initLocal(context as? Activity)
        initializationCompleteCallback.onInitializationSucceeded()
    }

    override fun loadAppOpenAd(mediationAppOpenAdConfiguration: MediationAppOpenAdConfiguration, mediationAdLoadCallback: MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback>) {
        LogUtil.d("adfurikun", "AdfurikunAdMobAppOpenAd: loadAppOpenAd")

        AdfurikunAdMobOptions.settingAdfurikunAdMobOptions(mediationAppOpenAdConfiguration.mediationExtras, mediationAppOpenAdConfiguration.isTestRequest)

        loadCallback = mediationAdLoadCallback
        val appId = mediationAppOpenAdConfiguration.serverParameters.getString("parameter")

        if (!appId.isNullOrBlank()) {
            mediationAd = this
            // The Adfurikun ad and its listener are built only once. Later loads reuse that ad
            // even if the app id differs.
            if (adfurikunAd == null) {
                adfurikunAd = AdfurikunAppOpenAd(appId, mediationAppOpenAdConfiguration.context as? Activity)
                adfurikunAd?.setAdfurikunAppOpenAdListener(getAppOpenAdListener())
            }

            val timeout = AdfurikunAdMobOptions.convertLoadTimeout(mediationAppOpenAdConfiguration.mediationExtras)
            LogUtil.d("adfurikun", "AdfurikunAdMobAppOpenAd timeout: $timeout")
            // The timeout from the extras is multiplied by 1000, so 5 gives a load timeout of
            // 5000. Zero or a negative value falls back to 3000.
            adfurikunAd?.load(if (timeout > 0) {(timeout * 1000).toLong()} else {3000})
        } else {
            // A missing or blank parameter fails the load with code 1.
            loadCallback?.onFailure(AdError(1, "invalid request", ""))
        }
    }

    /**
     * Nothing happens when the context is not an Activity or no ad has been created.
     */
    override fun showAd(context: Context) {
        LogUtil.d("adfurikun", "AdfurikunAdMobAppOpenAd: showAd")
        (context as? Activity)?.let { adfurikunAd?.play(it) }
    }

    override fun getSDKVersionInfo(): VersionInfo {
        return "4.3.0".split(".").toTypedArray().let {
            // The version string may have only three parts
            VersionInfo(it[0].toInt(), it[1].toInt(), it[2].toInt() * 100 + (it.getOrNull(3)?.toInt() ?: 0))
        }
    }

    override fun getVersionInfo(): VersionInfo {
        // The adapter reports the same version string as the SDK version, parsed the same way.
        return "4.3.0".split(".").toTypedArray().let {
            // The version string may have only three parts
            VersionInfo(it[0].toInt(), it[1].toInt(), it[2].toInt() * 100 + (it.getOrNull(3)?.toInt() ?: 0))
        }
    }
}
