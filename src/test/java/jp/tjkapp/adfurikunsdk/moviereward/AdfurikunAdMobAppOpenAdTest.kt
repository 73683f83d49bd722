/*
 * Tests drive the app-open mediation adapter the way the Google Mobile Ads SDK does: create it by
 * class name, initialize it, load with server parameters and extras, then show. Every callback the
 * adapter fires is appended as a string to one ordered list, and assertions compare that whole
 * list, so both order and count matter. Showing starts an Activity, and the test builds that
 * screen from the captured intent. Option checks read static fields on AdfurikunSdk.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAd
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the Google Mobile Ads SDK: creates the adapter by class name and records what it hears. */
@RunWith(RobolectricTestRunner::class)
class AdfurikunAdMobAppOpenAdTest {
    /**
     * Load failures are logged with their code and message, for example "failure 1 invalid
     * request", so the expected strings pin the exact error the adapter reports.
     */
    private val events = mutableListOf<String>()
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The class is found by name at run time, as the ads SDK would find it, so renaming it breaks
     * these tests only when they run.
     */
    private val adapter = Class.forName("jp.tjkapp.adfurikunsdk.moviereward.AdfurikunAdMobAppOpenAd")
        .getDeclaredConstructor().newInstance() as Adapter

    private val adCallback = object : MediationAppOpenAdCallback {
        override fun onAdOpened() { events.add("opened") }
        override fun onAdClosed() { events.add("closed") }
        override fun onAdFailedToShow(adError: AdError) { events.add("failedToShow") }
    }

    /**
     * The ad is returned only if onSuccess ran before loadAppOpenAd returned. A load that finished
     * later would give null here, and callers use !! on it.
     */
    private fun load(appId: String?, extras: Bundle = Bundle(), context: android.content.Context = activity): MediationAppOpenAd? {
        var loaded: MediationAppOpenAd? = null
        // The app id travels under the server-parameter key "parameter". A null id is stored as
        // null rather than left out.
        val parameters = Bundle().apply { putString("parameter", appId) }
        adapter.loadAppOpenAd(MediationAppOpenAdConfiguration(context, parameters, extras, true),
            object : MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback> {
                override fun onSuccess(mediationAd: MediationAppOpenAd): MediationAppOpenAdCallback {
                    loaded = mediationAd
                    events.add("success")
                    return adCallback
                }
                override fun onFailure(adError: AdError) { events.add("failure ${adError.code} ${adError.message}") }
            })
        return loaded
    }

    /**
     * Robolectric records an Activity started from showAd instead of launching it, so the intent
     * is taken from the shadow and built by hand. If showAd starts nothing, the intent is null.
     */
    private fun showAndOpen(ad: MediationAppOpenAd): AdfurikunAppOpenAdActivity {
        ad.showAd(activity)
        val started = shadowOf(activity).nextStartedActivity
        return Robolectric.buildActivity(AdfurikunAppOpenAdActivity::class.java, started).setup().get()
    }

    @Test
    fun initializeSetsUpSdkAndReportsSuccess() {
        var succeeded = false
        adapter.initialize(activity, object : InitializationCompleteCallback {
            override fun onInitializationSucceeded() { succeeded = true }
        }, emptyList())
        assertTrue(succeeded)
        assertEquals(activity, AdfurikunSdk.mActivity)
    }

    @Test
    fun loadAppliesOptionsAndSucceeds() {
        val options = AdfurikunAdMobOptions().apply {
            setDebugMode(true); setSoundState(false); setHasUserConsent(true); setChildDirected(true)
            setGoogleFamiliesPolicy(false); setUserIsMinor(true); setLoadTimeout(5f)
        }
        // The options reach the adapter only as the mediation extras bundle they produce.
        load("app-1", options.createExtrasBundle())
        assertEquals(listOf("success"), events)
        // Debug mode on is expected to raise the SDK log level to VERBOSE.
        assertEquals(LogLevel.VERBOSE, AdfurikunSdk.mLogLevel)
        assertFalse(AdfurikunSdk.mSoundState)
        assertEquals(true, AdfurikunSdk.mHasUserConsent)
        assertEquals(true, AdfurikunSdk.mIsChildDirected)
        assertEquals(false, AdfurikunSdk.mIsGoogleFamiliesPolicy)
        assertTrue(AdfurikunSdk.mUserIsMinor)
        assertTrue(AdfurikunSdk.mIsAdNetworkTestMode)
    }

    @Test
    fun blankIdIsInvalidAndFailedLoadIsNoFill() {
        load(" ")
        load(null)
        // Passing the application context instead of an Activity is expected to give code 3 "no
        // fill", not an invalid request.
        load("app-1", context = RuntimeEnvironment.getApplication())
        assertEquals(listOf("failure 1 invalid request", "failure 1 invalid request", "failure 3 no fill"), events)
    }

    @Test
    fun showOpensSplashAndTapClosesIt() {
        val ad = load("app-1")!!
        val screen = showAndOpen(ad)
        assertEquals(listOf("success", "opened"), events)

        // The test expects Back to be swallowed while the splash is shown: the key is not handled,
        // and the screen stays open.
        assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(screen.isFinishing)

        // The screen's own root is the first child of the content frame, and the tapped view is
        // that root's first child.
        val content = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        content.getChildAt(0).performClick()
        assertEquals(listOf("success", "opened", "closed"), events)
        assertTrue(screen.isFinishing)

        // The splash of one load shows once: a second show finds the handler not ready.
        val again = showAndOpen(ad)
        assertEquals("failedToShow", events.last())
        assertTrue(again.isFinishing)

        // Recreated after the process was killed, the screen has no worker and closes.
        AdfurikunAppOpenAdActivity.sAdWorker = null
        // Built with no intent, as after a restart, the screen must finish because there is no
        // worker left to show.
        assertTrue(Robolectric.buildActivity(AdfurikunAppOpenAdActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun versionsAre430() {
        // Both the SDK version and the adapter version must read 4.3.0.
        for (version in listOf(adapter.sdkVersionInfo, adapter.versionInfo)) {
            assertEquals(listOf(4, 3, 0), listOf(version.majorVersion, version.minorVersion, version.microVersion))
        }
    }
}
