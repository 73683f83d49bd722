/*
 * Holds process-wide settings in one object. Each value has a private setter and changes only
 * through its matching set or init function. Other classes read the values directly, as LogUtil
 * does with the log level.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity

/**
 * SDK 全体の設定を保持する
 */
object AdfurikunSdk {
    var mActivity: Activity? = null
        private set
    /**
     * LogUtil outputs only at this level or more verbose; NONE silences it.
     */
    var mLogLevel: LogLevel = LogLevel.NONE
        private set
    var mSoundState: Boolean = true
        private set
    /**
     * The consent, child-directed and families-policy flags stay null until they are set, which
     * keeps an unset flag apart from false.
     */
    var mHasUserConsent: Boolean? = null
        private set
    var mIsChildDirected: Boolean? = null
        private set
    var mIsGoogleFamiliesPolicy: Boolean? = null
        private set
    var mUserIsMinor: Boolean = false
        private set
    var mIsAdNetworkTestMode: Boolean = false
        private set

    fun initLocal(activity: Activity?) {
        mActivity = activity
    }

    fun setLogLevel(logLevel: LogLevel) {
        mLogLevel = logLevel
    }

    fun setAdfurikunMovieSoundState(soundState: Boolean) {
        mSoundState = soundState
    }

    fun setHasUserConsent(hasUserConsent: Boolean?) {
        mHasUserConsent = hasUserConsent
    }

    fun setChildDirected(isChildDirected: Boolean?) {
        mIsChildDirected = isChildDirected
    }

    fun setGoogleFamiliesPolicy(isGoogleFamiliesPolicy: Boolean?) {
        mIsGoogleFamiliesPolicy = isGoogleFamiliesPolicy
    }

    /**
     * This takes no argument, so once it is called the minor flag stays true for as long as the
     * object lives.
     */
    fun setUserIsMinor() {
        mUserIsMinor = true
    }

    fun setAdNetworkTestMode(isTestMode: Boolean) {
        mIsAdNetworkTestMode = isTestMode
    }
}
