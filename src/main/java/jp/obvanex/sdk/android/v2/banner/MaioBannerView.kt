/*
 * Hosts banner ads in a FrameLayout and keeps at most one of them visible at a time. load() checks
 * the zone ID, size, OS version and network, then adds a hidden AdContainer child. Each container
 * gets read-only views of the shared visibility and activity flows, plus the single
 * _bannerAdListener. When a container reports loaded, it is shown and stored in _adContainer, and
 * the previous container is hidden and removed ten seconds later. Window focus and visibility
 * changes feed the two flows, pause() and resume() pin or release the activity flag, and onMeasure
 * sizes the view from size.
 */
package jp.obvanex.sdk.android.v2.banner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import androidx.core.view.children

import jp.obvanex.sdk.android.v2.R
import jp.obvanex.sdk.android.v2.banner.container.AdContainer
import jp.obvanex.sdk.android.v2.errorcode.ErrorCode

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import unnamed.NetworkChecker
import unnamed.OsVersionChecker

class MaioBannerView : FrameLayout {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(
        context,
        attrs,
        defStyle
    ) {
        // Stored in its own field, which shadows View.context, so that load() can pass it to
        // NetworkChecker and AdContainer.
        this.context = context

        attrs?.let {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MaioBannerView)
            // Property initializers run before this body, so zoneId is still null here and the XML
            // value is taken. The second constructor's body runs afterwards and overwrites zoneId
            // and size.
            zoneId = zoneId ?: typedArray.getString(R.styleable.MaioBannerView_zoneId)
            (typedArray.getString(R.styleable.MaioBannerView_size)?.let {
                // If the size attribute is absent, the result is null and size stays unset.
                MaioBannerSize.fromString(it)
            }).let { bannerSize ->
                size = size ?: bannerSize
            }

            typedArray.recycle()
        }
    }

    @JvmOverloads
    constructor(context: Context, zoneId: String, size: MaioBannerSize? = null) : this(context) {
        this.zoneId = zoneId
        this.size = size
    }

    /**
     * maio SDKの広告設定ID。必須項目。
     */
    var zoneId: String? = null

    /**
     * サイズ。必須項目。
     */
    var size: MaioBannerSize? = null

    /**
     * イベントコールバック
     */
    var listener: MaioBannerListener? = null

    /**
     * Starts false until the window reports VISIBLE, while _active starts true. Every container
     * observes these same two flows.
     */
    private val _visible = MutableStateFlow(false)
    private val _active = MutableStateFlow(true)
    /**
     * Set by pause() so that focus changes can no longer reactivate the ads.
     */
    private var _fixedActive = false
    private val context: Context
    /**
     * The container currently shown. It is assigned only in onLoad and cleared by destroy().
     */
    internal var _adContainer: AdContainer? = null

    private val _bannerAdListener = object : BannerAdListener {
        override fun onClick(container: AdContainer) {
            // Each callback relaunches on Dispatchers.Main, so the listener always runs on the
            // main thread.
            CoroutineScope(Dispatchers.Main).launch {
                listener?.clicked(this@MaioBannerView)
            }
        }

        override fun onFailed(container: AdContainer, error: BannerAdError) {
            CoroutineScope(Dispatchers.Main).launch {
                // A container that never loaded is a load failure and is scheduled for removal.
                // Once loaded, the failure counts as a show failure and the container is kept.
                if (!container.isLoaded) {
                    postRemove(container)
                    listener?.failedToLoad(this@MaioBannerView, error.code)
                } else {
                    listener?.failedToShow(this@MaioBannerView, error.code)
                }
            }
        }

        override fun onFinish(container: AdContainer): Boolean {
            // Returns only whether the empty runnable was queued on this view.
            return post {}
        }

        override fun onImpression(container: AdContainer) {
            CoroutineScope(Dispatchers.Main).launch {
                listener?.impression(this@MaioBannerView)
            }
        }

        override fun onLeftApplication(container: AdContainer) {
            CoroutineScope(Dispatchers.Main).launch {
                listener?.leftApplication(this@MaioBannerView)
            }
        }

        override fun onLoad(container: AdContainer) {
            CoroutineScope(Dispatchers.Main).launch {
                // loaded fires after the swap, so isReady already reports the new container.
                val oldContainer = this@MaioBannerView._adContainer?.also { oldContainer ->
                    oldContainer.visibility = View.GONE
                }
                // The old container is hidden before the new one is shown, so the two never appear
                // together.
                container.visibility = View.VISIBLE
                _adContainer = container
                oldContainer?.also {
                    postRemove(it)
                }
                listener?.loaded(this@MaioBannerView)
            }
        }

        override fun onReward(container: AdContainer, reward: String): Boolean {
            return post {}
        }
    }

    /**
     * ロードを開始する関数。
     */
    @JvmOverloads
    fun load(test: Boolean = false, bidData: String? = null) {
        // Local copies allow smart casts. The checks run in order, and the first failure reports
        // exactly one error code and stops.
        val zoneId = zoneId
        if (zoneId == null) {
            listener?.failedToLoad(this, ErrorCode.zoneNotFound.value)
            return
        }
        val size = size
        if (size == null) {
            listener?.failedToLoad(this@MaioBannerView, ErrorCode.nullBannerSize.value)
            return
        }

        if (!OsVersionChecker.isSupported()) {
            listener?.failedToLoad(this@MaioBannerView, ErrorCode.unsupportedOsVer.value)
            return
        }
        if (!NetworkChecker.isConnected(context)) {
            listener?.failedToLoad(this@MaioBannerView, ErrorCode.noNetwork.value)
            return
        }

        val request = BannerAdRequest(zoneId, size, test, bidData)
        val container = AdContainer(
            context,
            request,
            _visible.asStateFlow(),
            _active.asStateFlow(),
            _bannerAdListener
        )
        // Stays hidden until onLoad. Earlier containers remain until this one loads.
        container.visibility = View.GONE
        this@MaioBannerView.addView(container)
    }

    internal fun postRemove(adContainer: AdContainer) {
        // Removal waits 10000 ms, which is ten seconds; the container is then detached from the
        // view and destroyed.
        postDelayed({
            removeView(adContainer)
            adContainer.destroy()
        }, 10000)
    }

    /**
     * 広告を一時停止し、フォーカス変化による再開を止める
     */
    fun pause() {
        _fixedActive = true
        _active.value = false
    }

    /**
     * 一時停止を解除し、フォーカス変化への追従に戻す
     */
    fun resume() {
        _fixedActive = false
        _active.value = true
    }

    /**
     * 設定とリスナーを破棄し、保持している広告を削除する
     */
    fun destroy() {
        // Once listener is null, callbacks still arriving are silently dropped.
        zoneId = null
        size = null
        listener = null
        _adContainer = null

        // Covers every AdContainer child, including ones still loading. Each stays attached for
        // the delay.
        children.filterIsInstance<AdContainer>().forEach {
            postRemove(it)
        }
    }

    /**
     * 表示中の広告がロード済みかどうか
     */
    fun isReady(): Boolean {
        // Returns false before any successful load and after destroy().
        return _adContainer?.isLoaded ?: false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Without a size, the default FrameLayout measurement is used.
        val size = size ?: run {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        val displayDensity = resources.displayMetrics.density

        val specModeW = MeasureSpec.getMode(widthMeasureSpec)
        // Under AT_MOST or UNSPECIFIED, size is converted from dp to pixels, for example 320 ×
        // 2.75 = 880. An EXACTLY spec keeps the parent's value.
        val specWidth = when (specModeW) {
            MeasureSpec.AT_MOST, MeasureSpec.UNSPECIFIED -> {
                (size.width * displayDensity).roundToInt()
            }
            else -> {
                MeasureSpec.getSize(widthMeasureSpec)
            }
        }

        val specModeH = MeasureSpec.getMode(heightMeasureSpec)
        val specHeight = when (specModeH) {
            MeasureSpec.AT_MOST, MeasureSpec.UNSPECIFIED -> {
                (size.height * displayDensity).roundToInt()
            }
            else -> {
                MeasureSpec.getSize(heightMeasureSpec)
            }
        }

        setMeasuredDimension(specWidth, specHeight)

        // Children are measured with EXACTLY specs at the chosen pixel size.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY)
        )
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Skipped while paused, so focus cannot undo pause().
        if (!_fixedActive) {
            _active.value = hasWindowFocus
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // INVISIBLE and GONE both map to false.
        _visible.value = visibility == View.VISIBLE
    }
}
