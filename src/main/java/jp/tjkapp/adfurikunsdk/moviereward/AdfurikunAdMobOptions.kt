/*
 * Holds ad options set by the publisher and turns them into a Bundle in which every value is a
 * string stored under an ADF_* key. The companion functions read such a Bundle back: one applies
 * the flags to the global AdfurikunSdk settings, and the others parse the custom parameters, load
 * timeout and native ad size into typed values. The nullable flags are written only once they have
 * been set, so the reader can tell "never set" from false by checking containsKey. Every method
 * swallows exceptions, and the readers fall back to null, false or zero.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import org.json.JSONObject
import java.util.HashMap

class AdfurikunAdMobOptions {

    internal var mIsDebugMode: Boolean = false
    /**
     * Null means the setter was never called, so createExtrasBundle leaves the key out and
     * settingAdfurikunAdMobOptions does not touch the matching SDK setting.
     */
    internal var mSoundState: Boolean? = null
    internal var mHasUserConsent: Boolean? = null
    internal var mIsChildDirected: Boolean? = null
    internal var mIsGoogleFamiliesPolicy: Boolean? = null
    /**
     * Unlike the nullable flags, this value is always written. The reader only calls
     * setUserIsMinor when the value is true, so writing false never clears a minor flag that was
     * set earlier.
     */
    internal var mUserIsMinor: Boolean = false
    internal var mCustomParams: Map<String, String>? = null
    /**
     * The timeout is always written, and convertLoadTimeout returns 0.0f when the key is missing
     * or cannot be parsed. A timeout of zero therefore looks the same to a reader as one that was
     * never set.
     */
    internal var mLoadTimeout: Float = 0.0f
    internal var mNativeAdWidth: Int = 0
    internal var mNativeAdHeight: Int = 0

    /**
     * Numbers go in as their toString text and the readers parse them back. For example, a timeout
     * of 5f is stored as "5.0", and convertLoadTimeout turns that into 5.0f again.
     */
    fun createExtrasBundle(): Bundle {
        val bundle = Bundle()
        try {
            bundle.putString("ADF_IS_DEBUG_MODE", mIsDebugMode.toString())

            mSoundState?.let {
                bundle.putString("ADF_SOUND_STATE", it.toString())
            }

            mHasUserConsent?.let {
                bundle.putString("ADF_HAS_USER_CONSENT", it.toString())
            }

            mIsChildDirected?.let {
                bundle.putString("ADF_IS_CHILD_DIRECTED", it.toString())
            }

            mIsGoogleFamiliesPolicy?.let {
                bundle.putString("ADF_IS_GOOGLE_FAMILIES_POLICY", it.toString())
            }

            bundle.putString("ADF_USER_IS_MINOR", mUserIsMinor.toString())

            // An empty map is skipped just like null, so convertCustomParams returns null for it
            // rather than an empty map.
            mCustomParams?.takeIf { it.isNotEmpty() }?.let { params ->
                val jsonObject = JSONObject()
                params.forEach { (key, value) ->
                    jsonObject.put(key, value)
                }
                // The whole map goes into a single JSON object string such as {"a":"1"}, which
                // convertCustomParams iterates back into a HashMap.
                bundle.putString("ADF_CUSTOM_PARAMS", jsonObject.toString())
            }

            bundle.putString("ADF_LOAD_TIMEOUT", mLoadTimeout.toString())
            bundle.putString("ADF_NATIVE_AD_WIDTH", mNativeAdWidth.toString())
            bundle.putString("ADF_NATIVE_AD_HEIGHT", mNativeAdHeight.toString())
        } catch (e: Exception) { }
        return bundle
    }

    fun setChildDirected(isChildDirected: Boolean) {
        this.mIsChildDirected = isChildDirected
    }

    fun setCustomParams(customParams: Map<String, String>?) {
        this.mCustomParams = customParams
    }

    fun setDebugMode(isDebugMode: Boolean) {
        this.mIsDebugMode = isDebugMode
    }

    fun setGoogleFamiliesPolicy(isGoogleFamiliesPolicy: Boolean) {
        this.mIsGoogleFamiliesPolicy = isGoogleFamiliesPolicy
    }

    fun setHasUserConsent(hasUserConsent: Boolean) {
        this.mHasUserConsent = hasUserConsent
    }

    fun setLoadTimeout(timeout: Float) {
        this.mLoadTimeout = timeout
    }

    fun setNativeAdSize(width: Int, height: Int) {
        this.mNativeAdWidth = width
        this.mNativeAdHeight = height
    }

    fun setSoundState(soundState: Boolean) {
        this.mSoundState = soundState
    }

    fun setUserIsMinor(userIsMinor: Boolean) {
        this.mUserIsMinor = userIsMinor
    }

    companion object {
        /**
         * Each key that is missing is skipped, and each one present pushes its value into
         * AdfurikunSdk global state. The test mode call sits outside the try block, so it runs
         * even when extras is null or parsing throws partway through.
         */
        internal fun settingAdfurikunAdMobOptions(extras: Bundle?, isTestMode: Boolean) {
            try {
                if (extras != null) {
                    if (extras.containsKey("ADF_IS_DEBUG_MODE")) {
                        // String.toBoolean is true only for "true" in any letter case. Any other
                        // text, or a null value (through the elvis), turns debug logging off with
                        // LogLevel.NONE.
                        val isDebugMode = extras.getString("ADF_IS_DEBUG_MODE")?.toBoolean() ?: false
                        AdfurikunSdk.setLogLevel(if (isDebugMode) LogLevel.VERBOSE else LogLevel.NONE)
                        LogUtil.d("adfurikun", "AdfurikunAdMobOptions isDebugMode: $isDebugMode")
                    }

                    if (extras.containsKey("ADF_SOUND_STATE")) {
                        val soundState = extras.getString("ADF_SOUND_STATE")?.toBoolean() ?: false
                        AdfurikunSdk.setAdfurikunMovieSoundState(soundState)
                        LogUtil.d("adfurikun", "AdfurikunAdMobOptions soundState: $soundState")
                    }

                    if (extras.containsKey("ADF_HAS_USER_CONSENT")) {
                        // This line has no elvis default, so a key that is present but holds a
                        // null value passes null on to the SDK setter. The same holds for the
                        // child-directed and families-policy flags below.
                        val hasUserConsent = extras.getString("ADF_HAS_USER_CONSENT")?.toBoolean()
                        AdfurikunSdk.setHasUserConsent(hasUserConsent)
                        LogUtil.d("adfurikun", "AdfurikunAdMobOptions hasUserConsent: $hasUserConsent")
                    }

                    if (extras.containsKey("ADF_IS_CHILD_DIRECTED")) {
                        val childDirected = extras.getString("ADF_IS_CHILD_DIRECTED")?.toBoolean()
                        AdfurikunSdk.setChildDirected(childDirected)
                        LogUtil.d("adfurikun", "AdfurikunAdMobOptions isChildDirected: $childDirected")
                    }

                    if (extras.containsKey("ADF_IS_GOOGLE_FAMILIES_POLICY")) {
                        val googleFamiliesPolicy = extras.getString("ADF_IS_GOOGLE_FAMILIES_POLICY")?.toBoolean()
                        AdfurikunSdk.setGoogleFamiliesPolicy(googleFamiliesPolicy)
                        LogUtil.d("adfurikun", "AdfurikunAdMobOptions isGoogleFamiliesPolicy: $googleFamiliesPolicy")
                    }

                    if (extras.containsKey("ADF_USER_IS_MINOR")) {
                        val userIsMinor = extras.getString("ADF_USER_IS_MINOR")?.toBoolean() ?: false
                        // There is no call that clears the minor flag, so false only gets logged.
                        if (userIsMinor) {
                            AdfurikunSdk.setUserIsMinor()
                        }
                        LogUtil.d("adfurikun", "AdfurikunAdMobOptions userIsMinor: $userIsMinor")
                    }
                }
            } catch (e: Exception) { }

            AdfurikunSdk.setAdNetworkTestMode(isTestMode)
            LogUtil.d("adfurikun", "AdfurikunAdMobOptions isTestMode: $isTestMode")
        }

        /**
         * Returns null when the key is missing or its string is blank. If the string is present
         * but its JSON is malformed, the inner catch returns whatever entries were collected so
         * far, which may be an empty map. For example, {"a":"1"} gives {a=1}.
         */
        internal fun convertCustomParams(extras: Bundle?): Map<String, String>? {
            try {
                if (extras != null && extras.containsKey("ADF_CUSTOM_PARAMS")) {
                    val jsonStr = extras.getString("ADF_CUSTOM_PARAMS")
                    if (!jsonStr.isNullOrBlank()) {
                        val customParams = HashMap<String, String>()
                        try {
                            val jsonObject = JSONObject(jsonStr)
                            val it = jsonObject.keys()
                            while (it.hasNext()) {
                                val key = it.next()
                                // If reading a value throws, the loop stops there, but the entries
                                // already added stay in the returned map.
                                val value = jsonObject.getString(key)
                                customParams[key] = value
                                LogUtil.d("adfurikun", "AdfurikunAdMobOptions CustomParams: $key=$value")
                            }
                        } catch (e: Exception) { }
                        return customParams
                    }
                }
            } catch (e: Exception) { }
            return null
        }

        /**
         * A null or unparseable string gives 0.0f, because the thrown NumberFormatException is
         * caught. For example, "1.5" gives 1.5f and "abc" gives 0.0f.
         */
        internal fun convertLoadTimeout(extras: Bundle?): Float {
            try {
                if (extras != null && extras.containsKey("ADF_LOAD_TIMEOUT")) {
                    return extras.getString("ADF_LOAD_TIMEOUT")?.toFloat() ?: 0.0f
                }
            } catch (e: Exception) { }
            return 0.0f
        }

        internal fun convertNativeAdWidth(extras: Bundle?): Int {
            try {
                if (extras != null && extras.containsKey("ADF_NATIVE_AD_WIDTH")) {
                    // toInt rejects decimal text, so a value like "12.5" throws and the catch
                    // returns 0. The height reader below follows the same rule.
                    return extras.getString("ADF_NATIVE_AD_WIDTH")?.toInt() ?: 0
                }
            } catch (e: Exception) { }
            return 0
        }

        internal fun convertNativeAdHeight(extras: Bundle?): Int {
            try {
                if (extras != null && extras.containsKey("ADF_NATIVE_AD_HEIGHT")) {
                    return extras.getString("ADF_NATIVE_AD_HEIGHT")?.toInt() ?: 0
                }
            } catch (e: Exception) { }
            return 0
        }
    }
}
