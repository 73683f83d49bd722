/*
 * Maps each SDK error kind to an integer code in value, which listeners receive as their
 * errorCode.
 */
package jp.obvanex.sdk.android.v2.errorcode

/**
 * SDK のエラーコード
 */
enum class ErrorCode(val value: Int) {
    noNetwork(10100),
    networkTimeout(10200),
    abortedDownload(10300),
    invalidResponse(10400),
    zoneNotFound(10500),
    unsupportedOsVer(10700),
    nullBannerSize(10800),
    unknown(99999),
}
