/*
 * Base class for ad network adapters: it holds per-network settings taken from the mediator and
 * the ad detail, runs a preload loop that waits for the network SDK to initialize, and reports
 * impression, click and finish events. Subclasses call initCommon first, because it fills appId,
 * adType, the weights and the timeout that later calls read, and it also clears the custom params.
 * preload resets the retry counter and enters postPreload. postPreload either calls the
 * subclass's doPreload or posts itself again on the main handler every 3000 ms until adnwTimeout
 * is used up. Within this class, mIsLoading is cleared by the failure paths of postPreload, by
 * retryPreload and by returnDuringLoading.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONException
import java.util.Locale
import java.util.UUID

/**
 * Holds plain mutable fields with no locking; they are touched from the caller's thread and from
 * the main-thread handler, and the record methods read them on new threads.
 */
abstract class AdNetworkWorkerCommon {
    enum class MediaType {
        Unknown,
        Movie,
        Image
    }

    var workerAdInfo: AdfurikunNativeAdInfo? = null
    var mAdInfoDetail: AdInfoDetail? = null
    private var adType = 0
    private var adNetworkWeight = 0
    private var deliveryWeightMode: DeliveryWeightMode? = null

    var mIsTestMode = false

    var mIsSdkInitialized = false
    /**
     * Becomes true once postPreload commits to an attempt and stays true until a failure path,
     * retryPreload or returnDuringLoading clears it.
     */
    var mIsLoading = false
    var mIsPlaying = false
    var mIsFailedPlaying = false
    private var isPlayed = false

    private var adInfoBundle: Bundle? = null

    private var baseMediator: BaseMediatorCommon? = null
    private var customEventsBundle: Bundle? = null

    var mLoadStartTime: Long = 0
    /**
     * Stamped just before doPreload; returnDuringLoading treats 0 as "doPreload never reached".
     */
    var mPreloadStartTime: Long = 0
    /**
     * retryCount counts the 3000 ms waits for SDK init; adnwTimeout is the wait budget in seconds,
     * 3 until initCommon reads it from the mediator.
     */
    private var retryCount = 0
    private var adnwTimeout = 3


    private var adNetworkParam: String? = null
    private var appId: String = ""
    private var alternate: String = ""
    private var userAgent: String = ""
    var mUserAdId: String = ""
    /**
     * Filtered pairs from setCustomParams, emptied by initCommon and destroy; the live map is
     * handed to every recorded event.
     */
    private val customParams = mutableMapOf<String, String>()

    var mLookupId: String = ""
    var mImpressionLookupId: String = ""
    var mSdkVersion = ""
    var mOriginalAdNetworkName = ""

    protected fun setAdType(value: Int) {
        this.adType = value
    }

    protected fun setAppId(value: String) {
        this.appId = value
    }

    protected fun setAdNetworkParam(value: String?) {
        this.adNetworkParam = value
    }

    protected fun setUserAgent(value: String) {
        this.userAgent = value
    }

    protected fun setPlayed(value: Boolean) {
        this.isPlayed = value
    }

    protected fun getAdType(): Int {
        return adType
    }

    // adType holds the ad type code received from the mediator
    protected fun isBannerType(): Boolean {
        return adType == 21 || adType == 0
    }

    protected fun isInterstitialType(): Boolean {
        return adType == 14 || adType == 23 || adType == 9
    }

    protected fun isNativeType(): Boolean {
        return adType == 15 || adType == 24
    }

    protected fun isRectangleType(): Boolean {
        return adType == 7 || adType == 17 || adType == 26
    }

    protected fun isMovieRewardType(): Boolean {
        return adType == 12
    }

    protected fun getAdInfoBundle(): Bundle? {
        return adInfoBundle
    }

    protected fun getAppId(): String {
        return appId
    }

    protected fun getAlternate(): String {
        return alternate
    }

    protected fun getUserAgent(): String {
        return userAgent
    }

    protected fun getBaseMediator(): BaseMediatorCommon? {
        return baseMediator
    }

    protected fun getAdNetworkParam(): String? {
        return adNetworkParam
    }

    /**
     * Rejects null, blank and the literal text "null", so "  " and "null" give false while "abc"
     * gives true.
     */
    fun isAdNetworkParamsValid(text: String?): Boolean {
        var result = true
        if (text == null || text.isBlank() || text == "null") {
            result = false
        }
        return result
    }

    protected fun isPlayed(): Boolean {
        return isPlayed
    }

    protected fun getCustomEventsBundle(): Bundle? {
        return customEventsBundle
    }

    @Throws(JSONException::class)
    protected fun initCommon(adInfoDetail: AdInfoDetail?, baseMediator: BaseMediatorCommon? = null) {
        mIsTestMode = AdfurikunSdk.isAdNetworkTestMode()

        baseMediator?.let { med ->
            appId = med.getMAppId()?:""
            alternate = med.getMGetInfo()?.getAdInfo()?.getAlternate()?:""
            userAgent = med.getMUserAgent()?:""
            adType = med.getMAdType()
            this.baseMediator = med
            AdfurikunEventTracker.sendPurposeConsentEvent(med)
        }

        adInfoDetail?.let { detail ->
            adInfoBundle = detail.convertParamToBundle()
            mUserAdId = detail.getUserAdId()
            adNetworkWeight = getCountryWeight(detail)
            deliveryWeightMode = resolveDeliveryWeightMode(detail)
            this.mAdInfoDetail = detail
            AdfurikunEventTracker.setAdnetworkAdapterCreateTime(detail.getAppId(), detail.getUserAdId())
            mOriginalAdNetworkName = Constants.convertAdNetworkName(detail.getAdNetworkKey())
        }

        // Reads this.baseMediator rather than the argument, so a call without a mediator keeps the
        // timeout of one set earlier; if none was ever set, it falls back to 3 seconds.
        adnwTimeout = this.baseMediator?.getMAdnwTimeout() ?: 3

        // Runs last, so any params set before initCommon are lost.
        customParams.clear()
    }

    open fun destroy() {
        customParams.clear()
        // The Bundle is emptied before the reference is dropped, which also empties it for whoever
        // passed it to setAddCustomEventsBundle.
        customEventsBundle?.clear()
        customEventsBundle = null
    }

    open fun notifyActivityCreated(activity: Activity?) {
    }

    open fun notifyActivityDestroyed(activity: Activity?) {
    }

    open fun resume() {
    }

    open fun pause() {
    }

    protected abstract fun checkSdkInitialized(): Boolean

    protected abstract fun doPreload()
    abstract fun initWorker()
    abstract fun isCheckParams(options: Bundle?): Boolean
    abstract fun getAdNetworkKey(): String
    abstract val adNetworkName: String

    open fun setAddCustomEventsBundle(customEvents: Bundle?) {
        LogUtil.d("adfurikun", "setAddCustomEventsBundle")
        customEventsBundle = customEvents
    }

    /**
     * Starts a fresh attempt: retryCount goes back to 0 so the whole timeout budget is available,
     * and mIsLoading is cleared so postPreload does not skip this call.
     */
    open fun preload() {
        retryCount = 0
        mIsLoading = false
        postPreload()
    }

    open fun testLoad() {
        preload()
    }

    open fun update(options: Bundle?) {
    }

    /**
     * Runs one attempt. If the SDK reports it is initialized and an app context exists, it stamps
     * mPreloadStartTime and calls doPreload; otherwise it schedules retryPreload 3000 ms later
     * while retryCount*3000 stays below adnwTimeout*1000. With a timeout of 3, the first pass
     * retries (0 < 3000) and the second gives up (3000 >= 3000); with 10 there are four retries,
     * stopping at 12000 >= 10000.
     */
    private fun postPreload() {
        if (mIsLoading) {
            LogUtil.v("adfurikun", "$logPrefix : postPreload() already loading. skip")
            return
        }

        // Set before any check, so it is already true while a retry is pending; every path that
        // does not reach doPreload resets it.
        mIsLoading = true

        if (checkSdkInitialized()) {
            if (AdfurikunSdk.getAppContext() != null) {
                LogUtil.v("adfurikun", "$logPrefix : SDK initialized. Starting ad preload.")
                mPreloadStartTime = System.currentTimeMillis()
                doPreload()
            }
            else {
                LogUtil.v("adfurikun", "$logPrefix : AdfurikunSdk.appContext is null. Cannot preload.")
                mIsLoading = false
            }
        } else {
            if (retryCount*3000L >= adnwTimeout*1000L) {
                LogUtil.v("adfurikun", "$logPrefix: Retry Time Out")
                mIsLoading = false
            }
            else {
                retryCount++
                LogUtil.v("adfurikun", "$logPrefix: SDK not initialized. Retry #$retryCount in 3000ms.")
                // The run block executes only when there is no main-thread handler; the Boolean
                // that postDelayed returns is not used.
                AdfurikunSdk.getMainThreadHandler()?.postDelayed({ retryPreload() }, 3000) ?: run {
                    LogUtil.v("adfurikun", "$logPrefix: Cannot retry. mainThreadHandler is null.")
                    mIsLoading = false
                }
            }
        }
    }

    /**
     * Clears the flag set on the previous pass so postPreload does not skip itself, and keeps
     * retryCount so the budget keeps running down.
     */
    private fun retryPreload() {
        mIsLoading = false
        postPreload()
    }

    // Releases the loading state once a preload has been pending for 60 seconds or more
    open fun returnDuringLoading() {
        // For example, a start at 1,000,000 ms is released from 1,060,000 ms on, and the mediator
        // is told to drop its read info for this network's key; a start time of 0 releases
        // nothing.
        if (mPreloadStartTime > 0L && mPreloadStartTime + 60000L <= System.currentTimeMillis()) {
            mIsLoading = false
            baseMediator?.removeAdnwReadInfo(getAdNetworkKey())
        }
    }

    open fun play() {
        LogUtil.d("adfurikun", "$logPrefix : play")
        // Reset at each play, leaving setPlayed to mark it again.
        isPlayed = false
    }

    open fun replay() {
    }

    open fun testPlay() {
        play()
    }

    /**
     * Tags log lines with the ad type group and the network key; adType 12 with key "ABC" gives
     * "MovieReward_ABC", and unlisted types give "Unknown" with no underscore before the key.
     */
    protected val logPrefix: String
        get() {
            val typeText = when (adType) {
                0, 21 -> "Banner_"
                7, 17, 26 -> "Rectangle_"
                9, 14, 23 -> "Inter_"
                12 -> "MovieReward_"
                15, 24 -> "Native_"
                27 -> "AppOpenAd_"
                else -> "Unknown"
            }
            return typeText + getAdNetworkKey()
        }

    fun getAdNetworkWeight(): Int {
        return adNetworkWeight
    }

    fun getAdNetworkDeliveryWeightMode(): DeliveryWeightMode? {
        return deliveryWeightMode
    }

    fun getAdNetworkVersion(): String {
        return mSdkVersion
    }

    /**
     * Looks up the weight for the region's country code; no map, no entry or a null value all give
     * 0.
     */
    private fun getCountryWeight(adDetail: AdInfoDetail): Int {
        var countryWeight = 0
        val countryCode = Util.getCountryCodeFromRegion()
        val weightMap = adDetail.getWeight()
        if (weightMap != null && weightMap.containsKey(countryCode)) {
            val value = weightMap[countryCode]
            countryWeight = value ?: 0
        }
        return countryWeight
    }

    /**
     * Returns the mode mapped to the region's country code, or null when that code has no entry.
     */
    private fun resolveDeliveryWeightMode(adDetail: AdInfoDetail): DeliveryWeightMode? {
        val countryCode = Util.getCountryCodeFromRegion()
        return if (adDetail.getDeliveryWeightMode().containsKey(countryCode)) {
            adDetail.getDeliveryWeightMode()[countryCode]
        } else {
            null
        }
    }

    abstract fun isPrepared(): Boolean

    private fun isValidParam(value: String?): Boolean {
        // Null is checked as empty text; the pattern lists only letters, digits, underscore and
        // hyphen.
        return Util.isValidText(value ?: "", "[a-zA-Z0-9_-]*")
    }

    fun createLookupId() {
        // Each call replaces the id with a new random UUID string.
        mLookupId = UUID.randomUUID().toString()
    }

    protected fun recordImpression() {
        // Each record call starts its own thread, and the sender reads this worker's fields when
        // that thread runs, so values changed just after the call may be the ones sent.
        Thread { sendImpressionEvent(this) }.start()
    }

    protected fun recordClick() {
        Thread { sendClickEvent(this) }.start()
    }

    protected fun recordFinished() {
        Thread { sendFinishedEvent(this) }.start()
    }

    fun getCustomParams(): Map<String, String> {
        return customParams
    }

    /**
     * Replaces all custom params: the map is cleared first, so null or an empty map leaves none.
     * Limits come from the mediator's ad info, or else 50 keys, 50 key characters and 100 value
     * characters. Empty keys are skipped silently. An invalid key, or a non-empty invalid value,
     * drops that entry and leads to a single log line at the end. Keys are checked before
     * truncation, so two long keys that share their first 50 characters end up as one entry, with
     * the later value kept.
     */
    fun setCustomParams(params: Map<String, String>?) {
        var allParamsValid = true
        customParams.clear()
        if (params != null) {
            val adInfo = baseMediator?.getMGetInfo()?.getAdInfo()
            val maxKeyLength = adInfo?.getCustomMaxKeyLength()?:50
            val maxValueLength = adInfo?.getCustomMaxValueLength()?:100
            val maxKeyNum = adInfo?.getCustomMaxKeyNum()?:50
            for (entry in params.entries) {
                // Checked before each entry, so at most maxKeyNum entries are kept; overwriting an
                // existing key does not raise the count.
                if (customParams.size >= maxKeyNum) {
                    break
                }
                var key = entry.key
                var value: String? = entry.value
                if (key.isNotEmpty()) {
                    if (isValidParam(key)) {
                        if (key.length > maxKeyLength) {
                            // With the default limit, a 60-character key keeps its first 50
                            // characters.
                            key = key.substring(0, maxKeyLength)
                        }
                        if (value.isNullOrEmpty() || isValidParam(value)) {
                            if (value != null) {
                                if (value.length > maxValueLength) {
                                    value = value.substring(0, maxValueLength)
                                }
                            } else {
                                // A null value is stored as an empty string.
                                value = ""
                            }
                            customParams[key] = value
                        } else {
                            allParamsValid = false
                        }
                    } else {
                        allParamsValid = false
                    }
                }
            }
            if (!allParamsValid) {
                LogUtil.i("adfurikun", "invalid params [a-zA-Z0-9_-]")
            }
        }
    }

    /**
     * First looks for an int under adChoices_placement in this network's sub-bundle of the custom
     * events bundle and returns it as found; Bundle.getInt gives 0 when that key is missing.
     * Otherwise it maps adInfoBundle's text: top_left 0, top_right 1, bottom_right 2, bottom_left
     * 3. Any other text, missing bundles or an exception give -1.
     */
    fun getAdMobAdChoicesPlacement(): Int {
        try {
            customEventsBundle?.let { customEventsBundle ->
                val adnetworkBundle = customEventsBundle.getBundle("adnetwork_parameter")
                adnetworkBundle?.getBundle(getAdNetworkKey())?.let { adBundle ->
                    return adBundle.getInt("adChoices_placement")
                }
            }

            adInfoBundle?.getString("adChoices_placement")?.let {
                when(it) {
                    "top_left" -> return 0
                    "top_right" -> return 1
                    "bottom_right" -> return 2
                    "bottom_left" -> return 3
                }
            }
        } catch (_: Exception) { }
        return -1
    }

    protected open fun isPackageNameValid(packageName: String?): Boolean {
        val deviceAppPackageName = AdfurikunSdk.getAppInfo()?.packageName?.lowercase(Locale.getDefault())?:""
        // Both names are lowercased with the default locale, so case does not matter. A null or
        // blank parameter is replaced by fixed placeholder text, and a mismatch is logged as a
        // warning and returns false.
        val parameterPackageName = if (packageName.isNullOrBlank()) "パッケージ名が未設定" else packageName.lowercase(Locale.getDefault())

        if (deviceAppPackageName != parameterPackageName) {
            LogUtil.severe("It is different from the package name that is declared.(correct package name is $parameterPackageName)")

            LogUtil.w("adfurikun", "*******************************************************")
            LogUtil.w("adfurikun", "It is different from the package name that is declared.")
            LogUtil.w("adfurikun", "Please AppID is sure not wrong.")
            LogUtil.w("adfurikun", "アプリのパッケージ名が申告されているものと違うようです。")
            LogUtil.w("adfurikun", "広告枠IDが間違っていないか確認してください。")
            LogUtil.w("adfurikun", "アプリのパッケージ名: $deviceAppPackageName")
            LogUtil.w("adfurikun", "申請中のパッケージ名: $parameterPackageName")
            LogUtil.w("adfurikun", "*******************************************************")

            return false
        }

        return true
    }

    abstract fun isProvideTestMode(): Boolean

    companion object {
        /**
         * Each sender passes appId, alternate, the user ad id, the user agent and the live
         * customParams; only the impression call adds an extra empty-string argument.
         */
        private fun sendImpressionEvent(worker: AdNetworkWorkerCommon) {
            ApiAccessUtil.recImpression(worker.appId, worker.alternate, worker.mUserAdId, worker.userAgent, "", worker.customParams)
        }

        private fun sendClickEvent(worker: AdNetworkWorkerCommon) {
            ApiAccessUtil.recClick(worker.appId, worker.alternate, worker.mUserAdId, worker.userAgent, worker.customParams)
        }

        private fun sendFinishedEvent(worker: AdNetworkWorkerCommon) {
            ApiAccessUtil.recFinished(worker.appId, worker.alternate, worker.mUserAdId, worker.userAgent, worker.customParams)
        }

        /**
         * Checks whether the class named by libraryName can be loaded. Empty arguments give false
         * without trying, a ClassNotFoundException is logged and gives false, and other errors
         * from Class.forName are not caught.
         */
        fun isEnable(adNetworkKey: String, libraryName: String): Boolean {
            if (adNetworkKey.isNotEmpty() && libraryName.isNotEmpty()) {
                try {
                    Class.forName(libraryName)
                } catch (e: ClassNotFoundException) {
                    LogUtil.i("adfurikun", "$adNetworkKey: sdk not found.")
                    return false
                }
                return true
            }
            return false
        }
    }
}
