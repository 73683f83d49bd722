/*
 * Writes debug and error messages to Android's log under one shared tag.
 */
package jp.obvanex.sdk.android.v2

import android.util.Log

object Logger {
    private const val TAG = "maio"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }
}
