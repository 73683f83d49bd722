/*
 * Wraps one Mintegral splash handler for a single app id. load preloads the handler while a
 * timeout on the main thread races the load callbacks, and only the first outcome reaches the
 * listener, as prepare success or prepare failure. play stores this worker in a static field of
 * AdfurikunAppOpenAdActivity and starts that activity. The notify methods and onAdClose pass play
 * outcomes on to the listener with this worker's AppOpenAdData.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds

/**
 * Mintegral のスプラッシュ広告でアプリ起動広告を準備・再生する
 */
internal class AppOpenAdWorker_Mintegral(
    private val appId: String,
    activity: Activity?,
    private val listener: AdfurikunAppOpenAdListener?
) {
    internal var mbSplashHandler: MBSplashHandler? = MBSplashHandler(activity, appId)
    private val data = AppOpenAdData(appId)
    /**
     * The handler is bound to the main looper, so the timeout runs on the main thread whichever
     * thread calls load.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Success, load failure and timeout each set this flag; whichever comes first sets it, and any
     * later outcome is dropped.
     */
    private var prepareNotified = false
    private val timeoutTask = Runnable {
        LogUtil.d("adfurikun", "AppOpenAdWorker_Mintegral: load timeout")
        notifyPrepareFailure()
    }

    fun load(timeoutMs: Long) {
        mbSplashHandler?.setSplashLoadListener(object : MBSplashLoadListener {
            override fun onLoadSuccessed(ids: MBridgeIds?) {
                // Removes the pending timeout so that it cannot report a failure after a success.
                handler.removeCallbacks(timeoutTask)
                if (!prepareNotified) {
                    prepareNotified = true
                    listener?.onPrepareSuccess(appId)
                }
            }

            override fun onLoadFailed(ids: MBridgeIds?, message: String?) {
                LogUtil.d("adfurikun", "AppOpenAdWorker_Mintegral: load failed $message")
                notifyPrepareFailure()
            }
        })
        // The timeout is posted before preLoad, so a callback raised during preLoad can already
        // cancel it.
        handler.postDelayed(timeoutTask, timeoutMs)
        mbSplashHandler?.preLoad()
    }

    private fun notifyPrepareFailure() {
        handler.removeCallbacks(timeoutTask)
        if (!prepareNotified) {
            prepareNotified = true
            listener?.onPrepareFailure(appId, AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.OUT_OF_STOCK))
        }
    }

    fun play(activity: Activity) {
        // The field is set before startActivity, so it already holds this worker when the activity
        // starts; a later play from another worker overwrites it.
        AdfurikunAppOpenAdActivity.sAdWorker = this
        activity.startActivity(Intent(activity, AdfurikunAppOpenAdActivity::class.java))
    }

    fun notifyPlaySuccess() {
        listener?.onStartPlaying(data)
    }

    fun notifyPlayFail(errorMessage: String? = null, errorType: AdfurikunMovieError.MovieErrorType) {
        LogUtil.d("adfurikun", "AppOpenAdWorker_Mintegral: play failed $errorMessage")
        listener?.onFailedPlaying(data, AdfurikunMovieError(errorType))
    }

    fun onAdClose() {
        listener?.onAdClose(data)
    }
}
