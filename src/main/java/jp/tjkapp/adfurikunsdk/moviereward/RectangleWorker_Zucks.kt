/*
 * Reuses the Zucks banner worker for rectangles; the inherited listener picks the ad info type
 * through isRectangle.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class RectangleWorker_Zucks(
        adNetworkKey: String
) : BannerWorker_Zucks(adNetworkKey) {

}
