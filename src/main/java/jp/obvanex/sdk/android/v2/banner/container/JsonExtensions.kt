package jp.obvanex.sdk.android.v2.banner.container

import org.json.JSONObject

/**
 * A missing key or a JSON null gives null, where optString would give "" or "null".
 */
fun JSONObject.optNullableString(name: String): String? = if (isNull(name)) null else optString(name)
