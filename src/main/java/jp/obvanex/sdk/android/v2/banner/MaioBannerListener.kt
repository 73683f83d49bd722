/*
 * Events that the app receives from a banner view; the two failure callbacks carry an integer
 * error code.
 */
package jp.obvanex.sdk.android.v2.banner

/**
 * MaioBannerView のイベントを受け取る
 */
interface MaioBannerListener {
    fun loaded(ad: MaioBannerView)
    fun failedToLoad(ad: MaioBannerView, errorCode: Int)
    fun failedToShow(ad: MaioBannerView, errorCode: Int)
    fun impression(ad: MaioBannerView)
    fun clicked(ad: MaioBannerView)
    fun leftApplication(ad: MaioBannerView)
}
