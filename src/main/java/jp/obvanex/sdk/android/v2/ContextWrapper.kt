package jp.obvanex.sdk.android.v2

import android.content.Context

/**
 * The context that the providers read the Android services from.
 */
class ContextWrapper(val context: Context)
