/*
 * Wraps Tapjoy limited placements as an ad network worker. initWorker applies privacy settings and
 * connects through limitedConnect, and the placement is created only when that connection
 * succeeds, or at once if the SDK is already connected. preload asks the placement for content;
 * while the placement does not exist yet, it polls again every 300 ms until a timeout. The
 * placement listener turns request and content callbacks into load results, and play attaches a
 * video listener that reports start, error and completion.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.tapjoy.TJActionRequest
import com.tapjoy.TJConnectListener
import com.tapjoy.TJError
import com.tapjoy.TJPlacement
import com.tapjoy.TJPlacementListener
import com.tapjoy.TJPlacementVideoListener
import com.tapjoy.Tapjoy

open class AdNetworkWorker_Tapjoy(override val adNetworkKey: String) : AdNetworkWorker() {

    private var placement: TJPlacement? = null

    override val adNetworkName: String
        get() = "Tapjoy"

    override fun initWorker() {
        LogUtil.debug("adfurikun", "$logPrefix: init")
        // Without a current activity, init does nothing at all.
        AdfurikunSdk.getCurrentActivity()?.let { activity ->
            adNetworkParams?.getString("sdk_key")?.let { sdkKey ->
                adNetworkParams?.getString("placement_id")?.let { placementId ->
                    AdfurikunMovieOptions.isChildDirected?.let {
                        Tapjoy.getPrivacyPolicy().setBelowConsentAge(it)
                    }
                    AdfurikunMovieOptions.hasUserConsent?.let {
                        Tapjoy.getPrivacyPolicy().setSubjectToGDPR(true)
                        Tapjoy.getPrivacyPolicy().setUserConsent(if (it) "1"  else "0")
                    }
                    Tapjoy.setActivity(activity)

                    if (!Tapjoy.isLimitedConnected()) {
                        // The stored state is INITIALIZING while the connect call is pending, and
                        // either callback sets it back to NOTHING.
                        FileUtil.saveAdnwState(appId, adNetworkKey, FileUtil.AdnwState.INITIALIZING)
                        Tapjoy.limitedConnect(activity.applicationContext, sdkKey, object : TJConnectListener {
                            override fun onConnectSuccess() {
                                FileUtil.saveAdnwState(appId, adNetworkKey, FileUtil.AdnwState.NOTHING)
                                LogUtil.detail("adfurikun", "$logPrefix: connect Success")
                                // The placement exists only after this asynchronous callback runs.
                                // A preload issued earlier goes through the retry path in
                                // requestContent.
                                placement = createPlacement(placementId)
                            }
                            override fun onConnectFailure() {
                                FileUtil.saveAdnwState(appId, adNetworkKey, FileUtil.AdnwState.NOTHING)
                                LogUtil.detail("adfurikun", "$logPrefix: connect Failure")
                                placement = null
                            }
                        })
                    } else {
                        // When the SDK is already connected, an existing placement is kept, so
                        // running init again does not replace it or its listener.
                        if (placement == null) {
                            placement = createPlacement(placementId)
                        }
                    }

                    // Resetting the retry counter gives a later requestContent its full timeout
                    // window.
                    mRetryCount = 0
                    Tapjoy.setDebugEnabled(AdfurikunSdk.isAdNetworkTestMode() || mIsTestMode)
                    mSdkVersion = Tapjoy.getVersion()
                    LogUtil.debug("adfurikun", "$logPrefix: >>>>>> sdk_version:$mSdkVersion")
                } ?: run {
                    val message = "$logPrefix: init is failed. placement_id is empty"
                    LogUtil.debug_e("adfurikun", message)
                    notifyInitFail(message)
                }
            } ?: run {
                val message = "$logPrefix: init is failed. sdk_key is empty"
                LogUtil.debug_e("adfurikun", message)
                notifyInitFail(message)
            }
        }
    }

    private fun createPlacement(placementId: String) : TJPlacement? {
        val limitedPlacement = Tapjoy.getLimitedPlacement(placementId, object : TJPlacementListener {
            override fun onRequestSuccess(placement: TJPlacement) {
                mIsLoading = false

                // When content is available, nothing is reported yet; success or failure comes
                // later from onContentReady. When it is not, a no-fill is sent but notifyLoadFail
                // is not called here.
                if (placement.isContentAvailable()) {
                    LogUtil.detail("adfurikun", "$logPrefix: onRequestSuccess: placement request success. ad available for placement. stand-by wait for requestContent...")
                } else {
                    LogUtil.detail("adfurikun", "$logPrefix: onRequestSuccess: placement request success. but no ad available for this placement")
                    sendLoadFail(adNetworkKey, isNoFill = true)
                }
            }

            override fun onRequestFailure(placement: TJPlacement, error: TJError) {
                mIsLoading = false

                LogUtil.detail("adfurikun", "$logPrefix: onRequestFailure: placement request failed. Message: " + error.message)
                notifyLoadFailWithCode(adNetworkKey, error.code, error.message, true)
            }

            override fun onContentReady(placement: TJPlacement) {
                // Any exception thrown inside this callback is swallowed, so no load result is
                // reported in that case.
                try {
                    mIsLoading = false

                    if (placement.isContentReady) {
                        LogUtil.detail("adfurikun", "$logPrefix: onContentReady: ad download success. isContentReady=true " + placement.name)
                        notifyPrepareSuccess()
                    } else {
                        LogUtil.detail("adfurikun", "$logPrefix: onContentReady: ad download failed. isContentReady=false " + placement.name)
                        sendLoadFail(adNetworkKey, isNoFill = true)
                        notifyLoadFail(AdNetworkError(adNetworkKey))
                    }
                } catch (e: Exception) {}
            }

            override fun onContentShow(placement: TJPlacement) {
                LogUtil.detail("adfurikun", "$logPrefix: Content Show: " + placement.name)
            }

            override fun onContentDismiss(placement: TJPlacement) {
                // Dismissal closes the ad and resets state; video completion is reported
                // separately by the video listener set in play.
                LogUtil.detail("adfurikun", "$logPrefix: Content Dismiss: " + placement.name)
                notifyAdClose()
                resetAdState()
            }

            override fun onPurchaseRequest(placement: TJPlacement, request: TJActionRequest, productId: String) {
                LogUtil.detail("adfurikun", "$logPrefix: Content Purchase Request: " + placement.name)
            }

            override fun onRewardRequest(placement: TJPlacement, request: TJActionRequest, itemId: String, quantity: Int) {
                LogUtil.detail("adfurikun", "$logPrefix: Content Reward Request: " + placement.name)
            }

            override fun onClick(placement: TJPlacement?) {
                // The string template calls TJPlacement.dismissContent() and logs its return
                // value, so this call runs on every click.
                LogUtil.detail("adfurikun", "$logPrefix: Content onClick: ${TJPlacement.dismissContent()}")
            }
        })

        // The mediation name and adapter version are set only when getLimitedPlacement returned a
        // placement.
        limitedPlacement?.let {
            it.setMediationName("adfully")
            it.setAdapterVersion("1.0.0")
        }
        return limitedPlacement
    }

    /**
     * Both sdk_key and placement_id must be valid. Any exception is treated as invalid params.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        try {
            if (options != null
                && isAdNetworkParamsValid(options.getString("sdk_key"))
                && isAdNetworkParamsValid(options.getString("placement_id"))
            ) {
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

    override val isPrepared: Boolean
        get() {
            try {
                // A missing placement counts as not ready, and so does a playing one. An exception
                // from the SDK also gives false.
                val isReady = (placement?.isContentReady ?: false)
                    .and(!mIsPlaying)
                LogUtil.debug("adfurikun", "$logPrefix: try isPrepared: $isReady" + ", isContentReady:" + placement?.isContentReady)
                return isReady
            } catch (e: Exception) {
            }
            return false
        }

    override fun play() {
        super.play()
        placement?.let {
            // The video listener is attached before showContent, so the start event for this play
            // is not missed. It is set again on every play.
            it.setVideoListener(object : TJPlacementVideoListener {
                override fun onVideoStart(placement: TJPlacement) {
                    LogUtil.debug("adfurikun", "$logPrefix: Video Start: " + placement.name)
                    notifyStartPlaying()
                }

                override fun onVideoError(placement: TJPlacement, message: String) {
                    LogUtil.debug("adfurikun", "$logPrefix: Video Error: Message=$message")
                    notifyPlayingError(0, message)
                }

                override fun onVideoComplete(placement: TJPlacement) {
                    LogUtil.debug("adfurikun", "$logPrefix: Video Complete: " + placement.name)
                    notifyFinishPlaying()
                }
            })
            // When the placement is null, nothing is shown and mIsPlaying stays unchanged.
            mIsPlaying = true
            it.showContent()
        }
    }

    override fun preload() {
        // Each preload resets the retry count, so a fresh call gets the full timeout window again.
        mRetryCount = 0
        requestContent()
    }

    private fun requestContent() {
        placement?.let {
            // A request already in flight is not repeated; the call is only logged.
            if (!mIsLoading) {
                super.preload()
                it.requestContent()
                LogUtil.detail("adfurikun", "$logPrefix: Request Content")
            } else {
                LogUtil.detail("adfurikun", "$logPrefix: content already loading... skip")
            }
        } ?: run {
            // Retry every 300 ms until the placement exists or the timeout (in seconds) passes
            if ((mRetryCount * 300L) >= (mRetryTimeoutSec * 1000L)) {
                LogUtil.detail("adfurikun", "$logPrefix: Retry Time Out")
                return
            }
            // For example, with mRetryTimeoutSec = 3, the check stops retrying once mRetryCount *
            // 300 reaches 3000, that is, after 10 scheduled retries.
            mRetryCount = mRetryCount + 1
            AdfurikunSdk.runOnMainThread(Runnable {
                // mIsLoading is cleared before the retried call, so the check in the placement
                // branch cannot skip it if the flag was set.
                mIsLoading = false
                requestContent()
            }, 300L)
            LogUtil.detail("adfurikun", "$logPrefix: mPlacement is null. Retry")
        }
    }

    override fun isProvideTestMode(): Boolean {
        // Returning true marks this network as supporting test mode; initWorker passes the
        // test-mode flag to Tapjoy.setDebugEnabled.
        return true
    }

    companion object
}
