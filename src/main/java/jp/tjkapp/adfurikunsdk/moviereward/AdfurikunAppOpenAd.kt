/*
 * The entry point for an app-open ad: load builds a fresh worker that preloads the ad with a
 * timeout, and play hands that worker the activity to show from.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity

/**
 * アプリ起動広告。load で準備し、play で AdfurikunAppOpenAdActivity に表示する
 */
class AdfurikunAppOpenAd(private val appId: String, private val activity: Activity?) {
    private var listener: AdfurikunAppOpenAdListener? = null
    private var worker: AppOpenAdWorker_Mintegral? = null

    /**
     * This only reaches workers built by later load calls, because load passes the current
     * listener to each worker when it creates it.
     */
    fun setAdfurikunAppOpenAdListener(listener: AdfurikunAppOpenAdListener?) {
        this.listener = listener
    }

    fun load(timeoutMs: Long) {
        worker = AppOpenAdWorker_Mintegral(appId, activity, listener).also { it.load(timeoutMs) }
    }

    fun play(activity: Activity) {
        val adWorker = worker
        // Calling play before any load reports AD_NOT_READY to the listener and shows nothing.
        if (adWorker == null) {
            listener?.onFailedPlaying(AppOpenAdData(appId), AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.AD_NOT_READY))
            return
        }
        adWorker.play(activity)
    }
}
