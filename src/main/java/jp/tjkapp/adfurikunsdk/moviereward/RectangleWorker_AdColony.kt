/*
 * Reuses the AdColony banner worker unchanged for rectangle placements.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class RectangleWorker_AdColony(
        adNetworkKey: String
) : BannerWorker_AdColony(adNetworkKey) {

}
