/*
 * Adapts a Five native ad slot to the LightAdWorker contract. initWorker reads app_id and slot_id
 * from the options, initializes the process-wide Five SDK if needed, and marks the worker ready.
 * startLoad posts loadAd to the main thread, which creates a FiveAdNative for the slot and
 * attaches the load and event listeners. Those listeners report success, failure, click, play,
 * impression and view-through to the base class. The adLoaded flag ties the parts together: it
 * blocks new loads, answers isPrepared and is cleared again by errors and impressions.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.five_corp.ad.CreativeType
import com.five_corp.ad.FiveAd
import com.five_corp.ad.FiveAdConfig
import com.five_corp.ad.FiveAdErrorCode
import com.five_corp.ad.FiveAdInterface
import com.five_corp.ad.FiveAdLoadListener
import com.five_corp.ad.FiveAdNative
import com.five_corp.ad.FiveAdNativeEventListener

internal class LightAdWorker_FiveCustom(
    private val adNetworkKey: String
) : LightAdWorker() {

    private var slotId: String? = null
    private var fiveAdNative: FiveAdNative? = null
    private var loadListener: FiveAdLoadListener? = null
    private var eventListener: FiveAdNativeEventListener? = null
    /**
     * True from onFiveAdLoad until a load error, view error or impression clears it, so at most
     * one ad waits at a time.
     */
    private var adLoaded = false

    override fun isSdkReady(): Boolean {
        // Both checks are needed: the worker flag is set by initWorker, while FiveAd.isInitialized
        // reports the SDK-wide state that another worker may already have set.
        return mIsSdkInitialized && FiveAd.isInitialized()
    }

    override fun startLoad() {
        // A blank or missing slot_id means initWorker failed, and a loaded ad still waiting means
        // a new request would replace fiveAdNative, so both cases skip the load.
        if (AdfurikunSdk.getCurrentActivity() != null &&
            !slotId.isNullOrBlank() &&
            !adLoaded) {

            try {
                // loadAd lives in the companion and receives this worker explicitly, so its field
                // writes happen on the main thread inside the posted block.
                AdfurikunSdk.getMainThreadHandler()?.post {
                    loadAd(this)
                }
            } catch (ignored: Exception) {
                // Only exceptions thrown while posting land here; failures inside loadAd surface
                // later through the load listener.
                notifyLoadFail(AdNetworkError(adNetworkKey))
            }
        }
    }

    override fun changeAdSize(width: Int, height: Int) {
    }

    override fun destroy() {
        super.destroy()

        // Clearing the listeners means a later load rebuilds fresh instances through
        // getLoadListener and getEventListener.
        fiveAdNative = null
        loadListener = null
        eventListener = null
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "FiveCustom"
    }

    override fun getAdView(): View? {
        return null
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", "${logPrefix()}: init")
        // Without an application context nothing is configured, not even the package name.
        AdfurikunSdk.getAppContext()?.let { context ->
            val appId = getOptions()?.getString("app_id")
            if (appId != null) {
                slotId = getOptions()?.getString("slot_id")
                if (slotId.isNullOrBlank()) {
                    LogUtil.e("adfurikun", "${logPrefix()}: init is failed. slot_id is empty")
                } else {
                    FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.INITIALIZING)

                    // Five is initialized once per process, so mSdkVersion is recorded only by the
                    // worker that performs the initialization.
                    if (!FiveAd.isInitialized()) {
                        val config = FiveAdConfig(appId)
                        AdNetworkSetting.setFive(config, mIsTestMode)

                        FiveAd.initialize(context, config)

                        mSdkVersion = FiveAd.getSdkSemanticVersion()
                        LogUtil.d("adfurikun", "${logPrefix()}: >>>>>> sdk_version:${mSdkVersion}")
                    }

                    // Set even when Five was already initialized, so each worker with a valid
                    // slot_id counts as ready.
                    mIsSdkInitialized = true

                    FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
                }
            } else {
                LogUtil.e("adfurikun", "${logPrefix()}: init is failed. app_id is empty")
            }

            // Runs whether or not app_id and slot_id were valid, as long as a context exists.
            setPackageName(getOptions()?.getString("package_name"))
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.FIVE)
    }

    override fun isPrepared(): Boolean {
        LogUtil.d("adfurikun", "${logPrefix()}: try isPrepared: ${adLoaded}")
        // Reflects only the adLoaded flag, so it turns false right after an impression even though
        // the same ad may still be on screen.
        return adLoaded
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun pause() {
        // Pause stops the viewable checker before the base class pauses, and resume starts it only
        // after the base class resumes.
        stopViewableChecker()
        super.pause()
    }

    override fun play() {
    }

    override fun resume() {
        super.resume()

        startViewableChecker()
    }

    /**
     * Creates the listener lazily and reuses that single instance for every FiveAdNative that
     * loadAd creates until destroy clears it.
     */
    private fun getLoadListener(): FiveAdLoadListener? {
        if (loadListener == null) {
            loadListener = object : FiveAdLoadListener {
                override fun onFiveAdLoad(fiveAdInterface: FiveAdInterface) {
                    val slotId = fiveAdInterface.slotId
                    LogUtil.d("adfurikun", "${logPrefix()}: FiveAdLoadListener.onFiveAdLoad slotId:$slotId")
                    adLoaded = true

                    // The same FiveParts, holding the fiveAdNative current at callback time, is
                    // wrapped as native info or rectangle info depending on isNativeAd.
                    if (isNativeAd()) {
                        val nativeAdInfo = AdfurikunNativeAdInfo(
                            null,
                            adNetworkKey,
                            slotId,
                            FiveParts(
                                null,
                                this@LightAdWorker_FiveCustom,
                                fiveAdNative
                            )
                        )

                        // For example, CreativeType.MOVIE yields "Movie", and any type other than
                        // MOVIE or IMAGE yields "Unknown".
                        val mediaTypeStatus = when (fiveAdInterface.creativeType) {
                            CreativeType.MOVIE -> { "Movie" }
                            CreativeType.IMAGE -> { "Image" }
                            else -> { "Unknown" }
                        }
                        nativeAdInfo.mediaTypeStatus = mediaTypeStatus

                        notifyLoadSuccess(nativeAdInfo)
                    } else {
                        val rectangleAdInfo = AdfurikunRectangleAdInfo(
                            null,
                            adNetworkKey,
                            slotId,
                            FiveParts(
                                null,
                                this@LightAdWorker_FiveCustom,
                                fiveAdNative
                            )
                        )

                        notifyLoadSuccess(rectangleAdInfo)
                    }
                }

                override fun onFiveAdLoadError(
                    fiveAdInterface: FiveAdInterface,
                    fiveAdErrorCode: FiveAdErrorCode
                ) {
                    LogUtil.d("adfurikun", "${logPrefix()}: FiveAdLoadListener.onFiveAdLoadError slotId:${fiveAdInterface.slotId}, errorCode: ${fiveAdErrorCode.value}")
                    // The failure is reported with Five's numeric error code, and the flag is
                    // cleared so the next startLoad can request again.
                    notifyLoadFail(AdNetworkError(adNetworkKey, fiveAdErrorCode.value))

                    adLoaded = false
                }
            }
        }
        return loadListener
    }

    private fun getEventListener(): FiveAdNativeEventListener? {
        if (eventListener == null) {
            eventListener = object : FiveAdNativeEventListener {
                override fun onClick(fiveAdNative: FiveAdNative) {
                    LogUtil.d("adfurikun", "${logPrefix()}: FiveAdNativeEventListener.onClick")
                    notifyClick()
                }
                override fun onImpression(fiveAdNative: FiveAdNative) {
                    LogUtil.d("adfurikun", "${logPrefix()}: FiveAdNativeEventListener.onImpression")
                    // An impression starts viewability tracking and clears adLoaded, which lets
                    // startLoad fetch the next ad.
                    createViewableChecker()

                    adLoaded = false
                }
                override fun onPause(fiveAdNative: FiveAdNative) {
                    LogUtil.d("adfurikun", "${logPrefix()}: FiveAdNativeEventListener.onPause")
                }
                override fun onPlay(fiveAdNative: FiveAdNative) {
                    LogUtil.d("adfurikun", "${logPrefix()}: FiveAdNativeEventListener.onPlay")
                    // Playback start is the point reported to the base class as the ad starting.
                    notifyStart()
                }
                override fun onRemove(fiveAdNative: FiveAdNative) {
                    LogUtil.d("adfurikun", "${logPrefix()}: FiveAdNativeEventListener.onRemove")
                }
                override fun onViewError(fiveAdNative: FiveAdNative, fiveAdErrorCode: FiveAdErrorCode) {
                    LogUtil.d("adfurikun", "${logPrefix()}: FiveAdNativeEventListener.onViewError slotId:${fiveAdNative.slotId}, errorCode:${fiveAdErrorCode.value}")
                    // View errors are reported to the caller as load failures, and the ad is
                    // dropped so that the next startLoad requests a new one.
                    notifyLoadFail(AdNetworkError(adNetworkKey, fiveAdErrorCode.value))
                    adLoaded = false
                }
                override fun onViewThrough(fiveAdNative: FiveAdNative) {
                    LogUtil.d("adfurikun", "${logPrefix()}: FiveAdNativeEventListener.onViewThrough")
                    // Records that the creative was watched through, for the base class to use.
                    setViewThrough(true)
                }
            }
        }
        return eventListener
    }

    companion object {
        /**
         * Each call builds a new FiveAdNative for the current slotId and replaces any previous
         * one. The listeners are attached before loadAdAsync so they are registered before the
         * request starts. With no app context, nothing loads and no failure is reported.
         */
        private fun loadAd(worker: LightAdWorker_FiveCustom) {
            AdfurikunSdk.getAppContext()?.let { context ->
                worker.fiveAdNative = FiveAdNative(context, worker.slotId)
                worker.fiveAdNative?.let { fiveAdNative ->
                    worker.getLoadListener()?.let { fiveAdNative.setLoadListener(it) }
                    worker.getEventListener()?.let { fiveAdNative.setEventListener(it) }

                    fiveAdNative.loadAdAsync()
                }
            }
        }
    }
}
