/*
 * Wraps the AMoAd native SDK so that one main-video native ad can be loaded and shown through the
 * adfurikun native worker framework. initWorker reads the sid from the options, prepares the
 * shared view manager for it and builds the video view with a playback listener. preload then
 * posts to the main thread, which renders and updates the ad into that view. Load results arrive
 * through the ad listener: a successful image callback builds an AdfurikunNativeAdInfo and sets
 * isReady, which isPrepared and setup depend on. destroy drops the manager, the view and the ad
 * listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import com.amoad.AMoAdNativeFailureListener
import com.amoad.AMoAdNativeListener
import com.amoad.AMoAdNativeMainVideoView
import com.amoad.AMoAdNativeViewManager

internal class NativeAdWorker_AmoAd(adNetworkKey: String) : NativeAdWorker() {
    companion object {
    }

    /**
     * Fixed at construction and returned by getAdNetworkKey, so every log line and error report
     * from this worker uses it.
     */
    private val networkKey: String = adNetworkKey
    /**
     * Read from the options in initWorker and passed to renderAd and updateAd; preload does
     * nothing while it is null or blank.
     */
    private var sid: String? = null
    private var viewManager: AMoAdNativeViewManager? = null
    private var mainVideoView: AMoAdNativeMainVideoView? = null
    private var adListener: AMoAdNativeListener? = null
    private var failureListener: AMoAdNativeFailureListener? = null
    /**
     * Each listener is created lazily and cached, so repeated renders reuse the same instance.
     */
    private var mainVideoListener: AMoAdNativeMainVideoView.Listener? = null
    // Set once the main video image has been received successfully
    private var isReady = false

    /**
     * Runs only from the main-thread post in preload, after calling the base preload. The tag
     * string must match the tag set on mainVideoView in initWorker. updateAd is called with that
     * same sid and tag right after renderAd.
     */
    private fun renderMainVideo(manager: AMoAdNativeViewManager) {
        super.preload()
        manager.renderAd(
            sid,
            "AMoAdNativeViewMainVideo",
            mainVideoView,
            obtainFailureListener(),
            obtainAdListener(),
            null,
            null
        )
        manager.updateAd(sid, "AMoAdNativeViewMainVideo")
    }

    /**
     * Created once with this worker as its argument, then reused on every render.
     */
    private fun obtainFailureListener(): AMoAdNativeFailureListener {
        if (failureListener == null) {
            failureListener = NativeAdFailureListener(this)
        }
        return failureListener!!
    }

    private fun obtainAdListener(): AMoAdNativeListener {
        if (adListener == null) {
            adListener = object : AMoAdNativeListener {
                override fun onReceived(
                    sid: String,
                    tag: String,
                    templateView: View,
                    result: AMoAdNativeListener.Result
                ) {
                    LogUtil.debug("adfurikun", logPrefix() + ": AMoAdNativeListener.onReceived : " + result.name)
                    // A success here is not reported, because loading is only treated as
                    // successful once the image callback succeeds.
                    if (AMoAdNativeListener.Result.Success != result) {
                        sendLoadFail(getAdNetworkKey(), 0,result.name)
                        notifyLoadFail(AdNetworkError(getAdNetworkKey(), null, result.name))
                    }
                }

                override fun onImageReceived(
                    sid: String,
                    tag: String,
                    templateView: View,
                    result: AMoAdNativeListener.Result
                ) {
                    LogUtil.debug("adfurikun", logPrefix() + ": AMoAdNativeListener.onImageReceived : " + result.name)
                    // Once a success has been reported, any later image callback is ignored,
                    // whether it succeeds or fails.
                    if (!isReady) {
                        when (result) {
                            AMoAdNativeListener.Result.Success -> {
                                // The ad info carries this worker, the network key and the sid,
                                // and is marked as the Movie media type.
                                val adInfo = AdfurikunNativeAdInfo(this@NativeAdWorker_AmoAd, getAdNetworkKey(), sid)
                                adInfo.mediaTypeStatus =  AdNetworkWorkerCommon.MediaType.Movie.name
                                notifyLoadSuccess(adInfo)
                                isReady = true
                            }
                            else -> {
                                sendLoadFail(getAdNetworkKey(), 0, result.name)
                                notifyLoadFail(AdNetworkError(getAdNetworkKey(), null, result.name))
                            }
                        }
                    }
                }

                // Unlike the playback callbacks, every click is forwarded without a guard.
                override fun onClicked(sid: String, tag: String, templateView: View) {
                    LogUtil.debug("adfurikun", logPrefix() + ": AMoAdNativeListener.onClicked")
                    notifyClick()
                }

                override fun onIconReceived(
                    sid: String,
                    tag: String,
                    templateView: View,
                    result: AMoAdNativeListener.Result
                ) {
                    LogUtil.debug("adfurikun", logPrefix() + ": AMoAdNativeListener.onIconReceived")
                }
            }
        }
        return adListener!!
    }

    private fun obtainMainVideoListener(): AMoAdNativeMainVideoView.Listener {
        if (mainVideoListener == null) {
            mainVideoListener = object : AMoAdNativeMainVideoView.Listener {
                override fun onStart(view: AMoAdNativeMainVideoView?) {
                    LogUtil.debug("adfurikun", logPrefix() + ": AMoAdNativeMainVideoViewListener.onStart")
                    // The mIsPlaying flag ensures that a repeated onStart notifies the movie start
                    // only once.
                    if (!mIsPlaying) {
                        notifyMovieStart()
                        mIsPlaying = true
                    }
                }

                override fun onComplete(view: AMoAdNativeMainVideoView?) {
                    LogUtil.debug("adfurikun", logPrefix() + ": AMoAdNativeMainVideoViewListener.onComplete")
                    // The finished flag ensures the movie finish is reported once, and always with
                    // true.
                    if (!isMovieFinished()) {
                        notifyMovieFinish(true)
                        setMovieFinished(true)
                    }
                }

                // Reports a load failure that carries only the network key and no result name.
                override fun onFailed(view: AMoAdNativeMainVideoView?) {
                    LogUtil.debug("adfurikun", getAdNetworkKey() + ": AMoAdNativeMainVideoViewListener.onFailed")
                    notifyLoadFail(AdNetworkError(getAdNetworkKey()))
                }
            }
        }
        return mainVideoListener!!
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", logPrefix() + ": AfiO init")
        val context = AdfurikunSdk.getAppContext()
        // Without an app context, the sid stays null and no failure is notified, so a later
        // preload does nothing.
        if (context != null) {
            sid = options()?.getString("sid")
            if (!sid.isNullOrBlank()) {
                try {
                    FileUtil.saveAdnwState(appId(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)
                    AdNetworkSetting.setAmoAd(mIsTestMode)
                    viewManager = AMoAdNativeViewManager.getInstance(context).apply {
                        // The view manager is fetched for the app context and prepared for this
                        // sid before the video view exists.
                        prepareAd(sid, true, true)
                    }
                    mainVideoView = AMoAdNativeMainVideoView(context).apply {
                        tag = "AMoAdNativeViewMainVideo"
                        setListener(obtainMainVideoListener())
                    }
                    mSdkVersion = "5.2.26"
                    LogUtil.debug("adfurikun", logPrefix() + ": >>>>>> sdk_version:$mSdkVersion")
                    FileUtil.saveAdnwState(appId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                } catch (e: Exception) {
                    val message = "${logPrefix()}: init is failed. sid is invalid"
                    LogUtil.debug("adfurikun", message)
                    notifyInitFailure(message)
                }
            } else {
                val message = "${logPrefix()}: init is failed. sid is empty"
                LogUtil.debug("adfurikun", message)
                notifyInitFailure(message)
            }
        }
    }
    
    override fun preload() {
        // Rendering needs both a non-blank sid and a view manager from initWorker. If the
        // main-thread handler is null, nothing is posted.
        if (!sid.isNullOrBlank()) {
            viewManager?.let { manager ->
                AdfurikunSdk.getMainThreadHandler()?.post {
                    renderMainVideo(manager)
                }
            }
        }
    }

    /**
     * This worker always reports that it provides no test mode.
     */
    override fun isProvideTestMode(): Boolean {
        return false
    }
    
    override fun getAdNetworkKey(): String {
        return networkKey
    }

    override fun getAdNetworkName(): String {
        return "AmoAd"
    }
    
    override fun isCheckParams(adNetworkExtras: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(adNetworkExtras, AdfurikunAdNetwork.AdNetwork.AMOAD)
    }

    override fun setup(width: Int, height: Int) {
        // Before isReady is set, setup leaves the layout untouched, while changeAdSize below
        // applies the size regardless of readiness.
        if (isReady) {
            mainVideoView?.layoutParams = FrameLayout.LayoutParams(width, height)
        }
    }

    override fun changeAdSize(width: Int, height: Int) {
        mainVideoView?.layoutParams = FrameLayout.LayoutParams(width, height)
    }

    override fun getNativeAdView(): View? {
        return mainVideoView
    }

    override fun isPrepared(): Boolean {
        // The view must exist and an image success must have been received, so a destroyed worker
        // reports false.
        val prepared = (mainVideoView != null) && isReady
        LogUtil.debug("adfurikun", logPrefix() + ": try isPrepared: $prepared")
        return prepared
    }

    /**
     * The failure listener and the main-video listener remain cached, while the manager, the view
     * and the ad listener are released. The view's children and listener are cleared before the
     * reference is dropped.
     */
    override fun destroy() {
        super.destroy()
        viewManager = null
        mainVideoView?.removeAllViews()
        mainVideoView?.setListener(null)
        mainVideoView = null
        adListener = null
    }
}
