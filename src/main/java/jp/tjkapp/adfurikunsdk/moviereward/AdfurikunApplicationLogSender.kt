/*
 * Packs a short log string into a one-element JSON array of key/value objects and hands it to
 * AdfurikunEventTracker. The tracker overload that takes a mediator is used when the appId maps to
 * a movie whose mediator has ad info. Otherwise the plain overload is used. Errors are swallowed.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONArray
import org.json.JSONObject

/**
 *アフィムアプリケーションログ送信用クラス
 * AdfurikunMovieとは無関係でも送信出来る
 */
object AdfurikunApplicationLogSender  {
    /**
     * アプリケーションログイベント送信
     * @param log     送信用ログ文字列
     * @param appId   広告タグID（広告ゲームタグID）
     */
    @JvmStatic
    fun sendApplicationLog(log: String, appId: String? = null) {
        try
        {
            // Blank logs are dropped without sending anything.
            if (!log.isBlank())
            {
                var valueStr: String
                // Logs are cut to 100 characters, so a 150-character log sends only its first 100.
                if (log.length > 100)
                {
                    valueStr =  log.substring(0, 100)
                } else {
                    valueStr = log
                }
                // The event sent has the shape [{"key":"application_log","value":valueStr}].
                val eventInfo = JSONArray()
                val dataInfo = JSONObject()
                dataInfo.put("key", "application_log")
                dataInfo.put("value", valueStr)
                eventInfo.put(dataInfo)

                sendEvent(eventInfo, appId)
            }
        } catch (ignore: Exception) {}
    }

    //イベント送信
    internal fun sendEvent(eventInfo: JSONArray, appId: String? = null, sdkTimeMs: Long? = null): Boolean {
        try
        {
            // If no movie is registered for appId, or its mediator has no ad info yet, control
            // falls through to the overload that has no mediator.
            val movie = AdfurikunSdk.mMovieMap[appId]
            movie?.mMediater?.let {
                if (it.mGetInfo?.getAdInfo() != null)
                {
                    return AdfurikunEventTracker.sendApplicationLog(it, null, eventInfo, appId, sdkTimeMs)
                }
            }
            return AdfurikunEventTracker.sendApplicationLog(eventInfo, appId, sdkTimeMs)
        } catch (ignore: Exception) {
            // Any exception is reported to the caller as false, meaning nothing was sent.
            return false
        }
    }


}
