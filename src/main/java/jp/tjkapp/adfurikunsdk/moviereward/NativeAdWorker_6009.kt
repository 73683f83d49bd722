/*
 * Adapts a nend native video ad to the NativeAdWorker interface. initWorker builds a video loader
 * from the api_key and adspot_id options. preload asks that loader for an ad only while
 * nativeVideo is null, and isPrepared is true once nativeVideo is non-null. setup wraps the video
 * in a media view sized for its orientation, which getNativeAdView returns and changeAdSize
 * resizes. destroy deactivates the video and releases the loader.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import net.nend.android.NendAdNativeMediaView
import net.nend.android.NendAdNativeMediaViewListener
import net.nend.android.NendAdNativeVideo
import net.nend.android.NendAdNativeVideoLoader

class NativeAdWorker_6009: NativeAdWorker() {

    internal var adspotId: String? = null
    private var videoLoader: NendAdNativeVideoLoader? = null
    internal var nativeVideo: NendAdNativeVideo? = null
    private var mediaView: NendAdNativeMediaView? = null
    private var videoLoaderCallback: NendAdNativeVideoLoader.Callback? = null
    private var mediaViewListener: NendAdNativeMediaViewListener? = null

    private var clickableViews: ArrayList<View>? = null

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: nend init")

        // If getActivity() is null, videoLoader stays null and preload() does nothing.
        getActivity()?.let { activity ->
            val apiKey = getOptions()?.getString("api_key")
            // Stored in a field rather than a local, unlike apiKey.
            adspotId = getOptions()?.getString("adspot_id")

            if(apiKey.isNullOrBlank() || adspotId.isNullOrBlank()) {
                LogUtil.debug("adfurikun", "${logPrefix()}: init is failed. api_key or spot_id is empty")
                return
            }

            // The option string is compared with the LP value's integer rendered as text; any
            // other value, including a missing key, selects FullScreen.
            val option = if(getOptions()?.getString("click_action") == NendAdNativeVideo.VideoClickOption.LP.intValue().toString()) {
                NendAdNativeVideo.VideoClickOption.LP
            } else {
                NendAdNativeVideo.VideoClickOption.FullScreen
            }
            // adspotId is non-null here because the blank check returned otherwise, and the loader
            // takes the spot id as an Int.
            videoLoader = NendAdNativeVideoLoader(activity, adspotId!!.toInt(), apiKey, option)
        }
    }

    override fun preload() {
        // Once a video is held, preload does nothing, so repeated calls do not start another load.
        nativeVideo ?: let {
            videoLoader?.loadAd(nativeVideoLoaderListener())
        }
    }

    override fun isPrepared(): Boolean {
        return nativeVideo != null
    }

    override fun setup(width: Int, height: Int) {
        getActivity()?.let { activity ->
            nativeVideo?.let { video ->
                // 画面サイズ調整
                val videoSize = calculateAdSize(width, height, video.videoOrientation)
                // Gravity.CENTER centers the sized media view inside a FrameLayout parent that is
                // larger than it.
                val contentLayoutParams = FrameLayout.LayoutParams(
                    videoSize[0],
                    videoSize[1],
                    Gravity.CENTER
                )
                // Each setup call builds a new media view and drops the reference to the previous
                // one.
                mediaView = NendAdNativeMediaView(activity).apply {
                    layoutParams = contentLayoutParams
                    setMedia(video)
                    // Views registered after setup are not passed to the video until setup runs
                    // again.
                    clickableViews?.let {
                        video.registerInteractionViews(it)
                    }
                    setMediaViewListener(nativeMediaViewListener())
                }
            }
        }
    }

    override fun changeAdSize(width: Int, height: Int) {
        nativeVideo?.let { video ->
            val videoSize = calculateAdSize(width, height, video.videoOrientation)
            // Only the layout params are replaced; before setup mediaView is null and nothing
            // changes.
            mediaView?.layoutParams = FrameLayout.LayoutParams(
                videoSize[0],
                videoSize[1],
                Gravity.CENTER
            )
        }
    }

    override fun getNativeAdView(): View? {
        return mediaView
    }

    private fun nativeVideoLoaderListener(): NendAdNativeVideoLoader.Callback {
        if(null == videoLoaderCallback) {
            videoLoaderCallback = NativeVideoLoaderListenerImpl(this, this)
        }
        // The assertion holds because the field was assigned just above when it was null.
        return videoLoaderCallback!!
    }

    private fun nativeMediaViewListener(): NendAdNativeMediaViewListener {
        if(null == mediaViewListener) {
            mediaViewListener = NativeMediaViewListenerImpl(this)
        }
        return mediaViewListener!!
    }

    // 動画の向き(1: 縦)に応じて表示サイズを計算する
    private fun calculateAdSize(width: Int, height: Int, videoOrientation: Int): IntArray {
        // Any orientation value other than 1, not only a landscape one, takes the 16:9 conversion.
        return if(1 == videoOrientation) {
            Util.convertNativeAdSize9_16(width, height)
        } else {
            Util.convertNativeAdSize16_9(width, height)
        }
    }

    fun registerClickableViews(clickableView: ArrayList<View>?) {
        clickableViews = clickableView
    }

    override fun getAdNetworkKey(): String {
        return "6009"
    }

    override fun getAdNetworkName(): String {
        return "Nend"
    }

    override fun isEnable(): Boolean {
        return isEnable(getAdNetworkKey(), "net.nend.android.NendAdVideo")
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun destroy() {
        super.destroy()

        // clickableViews is cleared as well, so they must be registered again before the next
        // setup.
        nativeVideo?.deactivate()
        videoLoader?.releaseLoader()

        nativeVideo = null
        videoLoader = null
        mediaView = null
        clickableViews = null
    }

    companion object
}
