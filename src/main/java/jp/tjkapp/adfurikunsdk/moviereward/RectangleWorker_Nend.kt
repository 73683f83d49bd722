/*
 * Reuses the Nend banner worker unchanged for rectangle placements.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class RectangleWorker_Nend(
        adNetworkKey: String
) : BannerWorker_Nend(adNetworkKey) {

}
