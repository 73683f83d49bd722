/*
 * A value type that holds an error's numeric code and its message.
 */
package jp.obvanex.sdk.android.v2.banner

data class BannerAdError(val code: Int, val message: String)
