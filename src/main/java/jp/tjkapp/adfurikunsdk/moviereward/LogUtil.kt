/*
 * Sends d messages to Android's log only while AdfurikunSdk's log level is at or before DEBUG in
 * LogLevel order.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.util.Log

/**
 * SDK 内のログ出力。AdfurikunSdk のログレベルで出力を絞る
 */
object LogUtil {
    fun d(tag: String, message: String) {
        if (AdfurikunSdk.mLogLevel <= LogLevel.DEBUG) {
            Log.d(tag, message)
        }
    }
}
