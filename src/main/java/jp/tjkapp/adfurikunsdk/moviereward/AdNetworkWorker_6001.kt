/*
 * Connects the Unity Ads SDK to the AdNetworkWorker lifecycle. initWorker reads the game and
 * placement IDs from the options, commits consent metadata and starts the SDK if it is not yet
 * running. preload and play install one cached listener and then ask the SDK to load or show that
 * placement. Each callback is filtered by comparing its placement with placementId, and the start,
 * finish and error callbacks also compare it with showingPlacementId. play sets
 * showingPlacementId, and it is cleared when the show finishes or hits a show error. destroy
 * removes the SDK-wide listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.text.TextUtils
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MediationMetaData

class AdNetworkWorker_6001: AdNetworkWorker() {
    companion object {
        /**
         * Option keys read in initWorker; game_id is passed to UnityAds.initialize and
         * placement_id is stored for loading and showing.
         */
        private val KEY_GAME_ID = "game_id"
        private val KEY_PLACEMENT_ID = "placement_id"
    }

    private var placementId: String? = null
    /**
     * Placement of the show in progress; while it is null, start, finish and error callbacks are
     * ignored.
     */
    private var showingPlacementId: String? = null
    private var unityAdsListener: IUnityAdsListener? = null

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getWorkerLabel()}: init")

        // Without a current activity nothing happens, not even an error log.
        getCurrentActivity()?.let { activity ->
            getOptions()?.let {
                // A missing game_id falls through to the game_id error log below; a present one
                // returns at the end, whether or not placement_id was usable.
                it.getString(KEY_GAME_ID)?.let { gameId ->
                    placementId = getOptions()?.getString(KEY_PLACEMENT_ID)

                    if (!placementId.isNullOrBlank()) {
                        // The consent flag is written and committed on every init, even when the
                        // SDK is already initialized.
                        val metaData = MediationMetaData(activity)
                        metaData.set("gdpr.consent", AdfurikunMovieOptions.hasUserConsent)
                        metaData.commit()

                        // initialize runs once per process, so a later worker's mIsTestMode only
                        // reaches setDebugMode below.
                        if (!UnityAds.isInitialized()) {
                            UnityAds.initialize(activity, gameId, mIsTestMode)
                        }
                        // Debug mode is on if either the SDK-wide ad-network test mode or this
                        // worker's test mode is set.
                        UnityAds.setDebugMode(
                                if (AdfurikunSdk.isAdNetworkTestMode()) true else mIsTestMode
                        )
                    } else {
                        LogUtil.debug_e("adfurikun", "${getWorkerLabel()}: init is failed. ${KEY_PLACEMENT_ID} is empty")
                    }
                    return
                }
            }

            LogUtil.debug_e("adfurikun", "${getWorkerLabel()}: init is failed. ${KEY_GAME_ID} is empty")
        }
    }

    override fun preload() {
        super.preload()
        placementId?.let {
            // The load is skipped when the placement is already ready; setListener replaces the
            // SDK-wide listener, so it is installed again before each load and show.
            if (!UnityAds.isReady(placementId)) {
                UnityAds.setListener(getUnityAdsListener())
                UnityAds.load(placementId)
            }
        }
    }

    override fun isPrepared(): Boolean {
        // 動画の存在チェック
        val hasVideo = if (!TextUtils.isEmpty(placementId)) {
            (UnityAds.isReady(placementId) && !isPlaying())
        } else {
            false
        }
        LogUtil.debug("adfurikun", "${getWorkerLabel()}: try isPrepared: $hasVideo")
        return hasVideo
    }

    override fun play() {
        super.play()

        // Only an empty string takes the failure path; a null placementId makes the comparison
        // false and goes to the show branch.
        if (placementId?.isEmpty() == true) {
            LogUtil.debug("adfurikun", "${getWorkerLabel()} : play error:placement_id is null")
            notifyFailedPlaying()
        } else {
            getCurrentActivity()?.let {
                // Set before show so that this show's start and finish callbacks pass their
                // showingPlacementId check.
                showingPlacementId = placementId
                UnityAds.setListener(getUnityAdsListener())
                UnityAds.show(it, placementId)
            }
        }
    }

    /**
     * Builds the listener once and returns the same instance on later calls.
     */
    private fun getUnityAdsListener(): IUnityAdsListener {
        if (unityAdsListener == null) {
            unityAdsListener = object : IUnityAdsListener {
                // 広告の準備完了時に呼び出されるメソッド
                override fun onUnityAdsReady(placementId: String?) {
                    placementId?.let {
                        // Ready events for other placements are ignored; showingPlacementId is not
                        // checked because readiness comes before play.
                        if (!(this@AdNetworkWorker_6001.placementId.isNullOrBlank()) &&
                            this@AdNetworkWorker_6001.placementId == placementId
                        ) {
                            LogUtil.debug(
                                    "adfurikun",
                                    "${getWorkerLabel()}: IUnityAdsListener.onUnityAdsReady placementId:${placementId}"
                            )
                            notifyPrepareSuccess()
                        }
                    }
                }

                // 広告の再生開始を検知するメソッド
                override fun onUnityAdsStart(placementId: String?) {
                    placementId?.let {
                        if (!(this@AdNetworkWorker_6001.placementId.isNullOrBlank()) &&
                            this@AdNetworkWorker_6001.placementId == placementId &&
                            showingPlacementId == placementId
                        ) {
                            LogUtil.debug(
                                    "adfurikun",
                                    "${getWorkerLabel()}: IShowAdListener.onUnityAdsStart placementId:${placementId}"
                            )
                            notifyStart()
                        }
                    }
                }

                // 任意の参照およびパラメーターを持つ広告終了を検知するメソッド
                override fun onUnityAdsFinish(placementId: String?, result: UnityAds.FinishState?) {
                    placementId?.let {
                        if (!(this@AdNetworkWorker_6001.placementId.isNullOrBlank()) &&
                            this@AdNetworkWorker_6001.placementId == placementId &&
                            showingPlacementId == placementId
                        ) {
                            LogUtil.debug("adfurikun", "${getWorkerLabel()}: IShowAdListener.onUnityAdsFinish placementId:${placementId}" +
                                    " , result:${result?.name}")

                            // COMPLETED reports a finished view, ERROR and SKIPPED report a play
                            // error using the enum ordinal as the code, and a null result reports
                            // code 0.
                            when (result) {
                                UnityAds.FinishState.COMPLETED -> // 動画リワード
                                    notifyFinishPlaying()
                                UnityAds.FinishState.ERROR -> notifyPlayError(result.ordinal, "")
                                UnityAds.FinishState.SKIPPED -> notifyPlayError(result.ordinal, "")
                                else -> notifyPlayError(0, "")
                            }

                            // onAdClosed
                            notifyAdClose()

                            notifyCloseFinished()

                            // Later callbacks are ignored until play sets this again.
                            showingPlacementId = null
                        }
                    }
                }

                // エラー発生時に呼び出されるメソッド
                override fun onUnityAdsError(error: UnityAds.UnityAdsError?, message: String?) {
                    // This callback has no placement argument, so it only acts while a show of
                    // this worker's placement is in progress; inside the object, placementId is
                    // the worker's field.
                    if (!(placementId.isNullOrBlank()) && !(showingPlacementId.isNullOrBlank()) &&
                        placementId == showingPlacementId
                    ) {
                        when (error) {
                            // Only show-time errors are forwarded and clear the showing placement;
                            // every other error kind is dropped.
                            UnityAds.UnityAdsError.SHOW_ERROR, UnityAds.UnityAdsError.VIDEO_PLAYER_ERROR -> {
                                LogUtil.debug(
                                        "adfurikun",
                                        "${getWorkerLabel()}: IShowAdListener.onUnityAdsError placementId:${placementId}" +
                                                ": readyId:${showingPlacementId} errorCode:${error.ordinal}, message=${message}"
                                )
                                notifyPlayError(error.ordinal, message ?: "")

                                showingPlacementId = null
                            }
                            else -> {}
                        }
                    }
                }
            }
        }
        // Non-null, because the branch above assigns it when it was empty.
        return unityAdsListener!!
    }

    override fun getAdNetworkKey(): String {
        return "6001"
    }

    override fun getAdNetworkName(): String {
        return "UnityAds"
    }

    override fun isEnable(): Boolean {
        // Passes the network key and the UnityAds class name to the base class check.
        return isEnable(getAdNetworkKey(), "com.unity3d.ads.UnityAds")
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun destroy() {
        super.destroy()
        // Clears the SDK-wide listener so its callbacks no longer reach this worker.
        UnityAds.setListener(null)
    }
}
