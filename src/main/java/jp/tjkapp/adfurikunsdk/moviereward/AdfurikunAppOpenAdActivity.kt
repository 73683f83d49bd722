/*
 * Shows an app-open splash ad in a full-screen activity, using the MBridge splash handler that
 * belongs to a worker placed in the static sAdWorker before launch. onCreate checks that the
 * handler is ready, attaches a FrameLayout container, registers the listener and calls show. The
 * listener reports success, close and failure back to the worker. A dismissal or a failed show
 * calls destroy, which unregisters the listener, clears the static worker and finishes the
 * activity.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.widget.FrameLayout
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds

class AdfurikunAppOpenAdActivity : Activity() {

    private lateinit var adContainer: FrameLayout

    /**
     * Guards destroy so that its teardown runs at most once, even if it is reached more than once.
     */
    private var destroyed: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing worker or handler (as when the activity is recreated after the process was
        // killed), or a handler that is not ready, fails the play and ends here, before any
        // content view is set.
        if (sAdWorker?.mbSplashHandler?.isReady != true) {
            sAdWorker?.notifyPlayFail(errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
            finish()
            return
        }
        adContainer = FrameLayout(this)
        setContentView(adContainer)
        // The listener is registered before show so that callbacks raised by the show reach this
        // activity.
        sAdWorker?.mbSplashHandler?.setSplashShowListener(playListener)
        sAdWorker?.mbSplashHandler?.show(adContainer)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning false without calling super keeps the back key out of the default handling
        // while the ad is on screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    // Context.destroy() is hidden in the SDK's android.jar but public in the host's android-all.
    @Suppress("VIRTUAL_MEMBER_HIDDEN")
    fun destroy() {
        if (!destroyed) {
            destroyed = true
            sAdWorker?.mbSplashHandler?.setSplashShowListener(null)
            // Once the static reference is cleared, any later callbacks that go through
            // sAdWorker?. do nothing.
            sAdWorker = null
            finish()
        }
    }

    /**
     * This property is initialized when the activity is constructed, even though it appears after
     * onCreate in the source, so it is already non-null when onCreate registers it.
     */
    private val playListener = object: MBSplashShowListener {
        override fun onAdTick(ids: MBridgeIds?, time: Long) {
        }

        override fun onAdClicked(ids: MBridgeIds?) {
            LogUtil.d("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onAdClicked")
        }

        override fun onDismiss(ids: MBridgeIds?, closeType: Int) {
            LogUtil.d("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onDismiss")
            // The worker is notified before destroy() because destroy sets sAdWorker to null,
            // after which this call would be skipped.
            sAdWorker?.onAdClose()
            destroy()
        }

        override fun onShowFailed(ids: MBridgeIds?, message: String?) {
            LogUtil.d("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onShowFailed")
            sAdWorker?.notifyPlayFail(errorMessage = message, errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
            destroy()
        }

        override fun onShowSuccessed(ids: MBridgeIds?) {
            LogUtil.d("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onShowSuccessed")
            // A successful show leaves the activity open. Teardown waits for onDismiss or
            // onShowFailed.
            sAdWorker?.notifyPlaySuccess()
        }

        override fun onZoomOutPlayFinish(ids: MBridgeIds?) {
            LogUtil.d("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onZoomOutPlayFinish")
        }

        override fun onZoomOutPlayStart(ids: MBridgeIds?) {
            LogUtil.d("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onZoomOutPlayStart")
        }
    }

    companion object {
        /**
         * This static field hands the worker to the activity, so it must be assigned before the
         * activity is started.
         */
        internal var sAdWorker: AppOpenAdWorker_Mintegral? = null
    }
}
