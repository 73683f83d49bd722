/*
 * Callbacks that a container raises toward the banner view for load, failure, impression, click,
 * finish, leaving the app and reward, each one passing the container that raised it.
 */
package jp.obvanex.sdk.android.v2.banner

import jp.obvanex.sdk.android.v2.banner.container.AdContainer

/**
 * AdContainer から MaioBannerView へのイベント
 */
interface BannerAdListener {
    fun onLoad(container: AdContainer)
    fun onFailed(container: AdContainer, error: BannerAdError)
    fun onImpression(container: AdContainer)
    fun onClick(container: AdContainer)
    fun onFinish(container: AdContainer): Boolean
    fun onLeftApplication(container: AdContainer)
    fun onReward(container: AdContainer, reward: String): Boolean
}
