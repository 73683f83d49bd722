/*
 * Callbacks for the two stages of an app-open ad: preparing it, keyed by app id, then playing it,
 * keyed by AppOpenAdData.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * アプリ起動広告の準備と再生のイベント
 */
interface AdfurikunAppOpenAdListener {
    fun onPrepareSuccess(appId: String?)
    fun onPrepareFailure(appId: String?, error: AdfurikunMovieError?)
    fun onStartPlaying(data: AppOpenAdData)
    fun onFailedPlaying(data: AppOpenAdData, error: AdfurikunMovieError?)
    fun onAdClose(data: AppOpenAdData)
}
