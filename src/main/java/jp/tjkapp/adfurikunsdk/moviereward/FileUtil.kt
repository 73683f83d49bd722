/*
 * Keeps the SDK's small persistent state in the preferences object held by
 * AdfurikunSdk.filePreferences, and handles a few cache-file tasks. Most members are
 * save/get/remove groups that build a key from a fixed prefix plus an appId or userAdId, so every
 * app's values share one preferences file. Per-day playback counters are stored as JSON with a
 * date and a count. The fullscreen ad timing record is JSON round-tripped through
 * FullscreenAdTimeInfo. The only in-memory state is adnwStateSet, which saveAdnwState mirrors into
 * preferences. clearCacheData wipes the event trackers, every preference and the downloaded ad
 * folders in one pass.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Environment
import android.os.StatFs
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.UnsupportedEncodingException
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.beacon.AdfurikunRTBBeaconTracker
import jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.tracking.AdfurikunRTBTrackingTracker
import org.json.JSONObject

class FileUtil {

    /**
     * Status of an adnetwork.
     */
    enum class AdnwState(val value: String) {
        /**
         * Each value string is what saveAdnwState writes into the middle field of an adnw_state
         * entry, e.g. "loading" in adnwKey#loading#time.
         */
        NOTHING("nothing"),
        INITIALIZING("initializing"),
        LOADING("loading"),
        PLAYING("playing")
    }

    /**
     * Methods that edit the preferences directly check filePreferences for null and then skip the
     * work or return a default. The others pass the possibly-null object on to
     * GlossomAdsPreferencesUtil.
     */
    companion object {
        /**
         * Save the last approved time of getinfo API as UNIX time.
         */
        @JvmStatic
        fun saveGetInfoUpdateTime(appId: String, time: Long) {
            // The key is the prefix joined straight to appId, so app "abc" uses ad_last_time_abc.
            // getGetInfoUpdateTime must build the same spelling to read the value back.
            GlossomAdsPreferencesUtil.setLong(AdfurikunSdk.filePreferences, "ad_last_time_$appId", time)
        }

        /**
         * Get the last approved time of getinfo API.
         * value = UNIX time
         */
        @JvmStatic
        fun getGetInfoUpdateTime(appId: String): Long {
            // 0L stands for "never saved", which callers see as a time before any real update.
            return GlossomAdsPreferencesUtil.getLong(AdfurikunSdk.filePreferences,"ad_last_time_$appId", 0L)
        }

        /**
         * Save the maximum number of events cached.
         *
         * @param maxQueueingSize maximum number of events cached
         */
        @JvmStatic
        fun saveEventMaxQueueingSize(maxQueueingSize: Int) {
            // Stored under one global key, so the value is shared by every appId.
            GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.filePreferences,"max_queuing_event_count", maxQueueingSize)
        }

        /**
         * Get the maximum number of events cached.
         *
         * @return maximum number of events cached
         */
        @JvmStatic
        fun getEventMaxQueueingSize(): Int {
            // 500 is returned until saveEventMaxQueueingSize has stored a value.
            return GlossomAdsPreferencesUtil.getInt(AdfurikunSdk.filePreferences,"max_queuing_event_count", 500)
        }

        /**
         * Save the interval (seconds) retransmitted to the event.
         *
         * @param resendMinInterval. Re-transmission interval (seconds) of event
         */
        @JvmStatic
        fun saveResendMinInterval(resendMinInterval: Int) {
            // Global key with no appId; the last saved interval applies to all apps.
            GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.filePreferences,"event_resend_min_interval", resendMinInterval)
        }

        /**
         * Get the polling interval for event sending.
         *
         * @return the interval (seconds) for resending the event
         */
        @JvmStatic
        fun getResendMinInterval(): Int {
            // Defaults to 3600 seconds when nothing has been saved.
            return GlossomAdsPreferencesUtil.getInt(AdfurikunSdk.filePreferences,"event_resend_min_interval", 3600)
        }

        /**
         * Save the maximum event file size.
         *
         * @param  maxFileSize Maximum file size
         */
        @JvmStatic
        fun saveEventMaxFileSize(maxFileSize: Float)  {
            // Stored as a Float; the unit is whatever the caller passes in.
            GlossomAdsPreferencesUtil.setFloat(AdfurikunSdk.filePreferences,"event_max_file_size", maxFileSize)
        }

        /**
         * Get the maximum event file size.
         *
         * @return maximum file size
         */
        @JvmStatic
        fun getEventMaxFileSize(): Float {
            // 1.0f is returned until a size has been saved.
            return GlossomAdsPreferencesUtil.getFloat(AdfurikunSdk.filePreferences,"event_max_file_size", 1.0f)
        }

        /**
         * Saves the percentage of cacheable event counts.
         *
         * @param remainQueuePercentage  percentage
         */
        @JvmStatic
        fun saveRemainQueuePercentage(remainQueuePercentage: Int) {
            // Global key shared by all apps, like the other event-queue settings above.
            GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.filePreferences,"event_remain_queue_percentage", remainQueuePercentage)
        }

        /**
         * Get the percentage of cacheable event counts.
         *
         * @return percentage
         */
        @JvmStatic
        fun getRemainQueuePercentage(): Int {
            // 50 is returned until a percentage has been saved.
            return GlossomAdsPreferencesUtil.getInt(AdfurikunSdk.filePreferences,"event_remain_queue_percentage", 50)
        }

        /**
         * Save the number of resends to delete events.
         *
         * @param retryCountForRemove. Number of retransmissions.
         */
        @JvmStatic
        fun saveRetryCountForRemove(retryCountForRemove: Int) {
            // Global key; the latest saved count replaces any earlier one.
            GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.filePreferences,"event_retry_count_for_remove", retryCountForRemove)
        }

        /**
         * Retrieves the number of times you can resend the event.
         *
         * @return number of retransmissions
         */
        @JvmStatic
        fun getRetryCountForRemove(): Int {
            // 100 is returned until a count has been saved.
            return GlossomAdsPreferencesUtil.getInt(AdfurikunSdk.filePreferences,"event_retry_count_for_remove", 100)
        }

        /**
         * Get event transmission URL of launch event.
         *
         * @return transmission URL
         */
        @JvmStatic
        fun getLaunchEventUrl(appId: String): String {
            // No default is passed, so a missing key yields whatever default
            // GlossomAdsPreferencesUtil.getString uses. The prefix runs straight into appId with
            // no separator.
            return GlossomAdsPreferencesUtil.getString(AdfurikunSdk.filePreferences,"launch_event_url$appId")
        }

        /**
         * Update the launch event sending URL.
         */
        @JvmStatic
        fun saveLaunchEventUrl(appId: String, url: String) {
            // Overwrites any URL saved earlier for the same appId.
            GlossomAdsPreferencesUtil.setString(AdfurikunSdk.filePreferences,"launch_event_url$appId", url)
        }

        /**
         * Delete the launch event sending URL.
         */
        fun removeLaunchEventUrl(appId: String) {
            // Edits filePreferences directly instead of going through GlossomAdsPreferencesUtil.
            // Any exception is swallowed, so a failed removal leaves the URL in place without
            // notice.
            try {
                val prefs = AdfurikunSdk.filePreferences
                if (prefs != null) {
                    val e = prefs.edit()
                    e.remove("launch_event_url$appId")
                    e.apply()
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Determine if the launch event was successful.
         *
         * @return TRUE=success,FALSE=Failed,NULL=Not saved
         */
        @JvmStatic
        fun isLaunchEventValid(appId: String): Boolean? {
            // The flag is stored as text rather than as a boolean, which lets "never saved" be
            // told apart from false.
            val strLaunchEventValid = GlossomAdsPreferencesUtil.getString(AdfurikunSdk.filePreferences,"launch_event_valid$appId")
            // Blank text means nothing was saved and gives null. Other text goes through
            // String.toBoolean, so only "true" (in any case) gives true; "yes" would give false.
            return if (!strLaunchEventValid.isNullOrBlank()) {
                strLaunchEventValid.toBoolean()
            } else null
        }

        /**
         * Update the result of the launch event (TRUE/FALSE).
         */
        @JvmStatic
        fun saveLaunchEventValid(appId: String, isValid : Boolean) {
            // Writes "true" or "false" as text, matching the parsing in isLaunchEventValid.
            GlossomAdsPreferencesUtil.setString(AdfurikunSdk.filePreferences,"launch_event_valid$appId", isValid.toString())
        }

        /**
         * Get the severe event sending URL.
         *
         * @return transmission URL
         */
        @JvmStatic
        fun getSevereEventUrl(appId: String): String {
            // Same per-app key scheme as the launch event URL, under its own prefix.
            return GlossomAdsPreferencesUtil.getString(AdfurikunSdk.filePreferences,"severe_event_url$appId")
        }

        /**
         * Update the severe event sending URL.
         */
        @JvmStatic
        fun saveSevereEventUrl(appId: String, url: String) {
            // Replaces any severe event URL saved earlier for this appId.
            GlossomAdsPreferencesUtil.setString(AdfurikunSdk.filePreferences,"severe_event_url$appId", url)
        }

        /**
         * Delete the severe event sending URL.
         */
        fun removeSevereEventUrl(appId: String) {
            // Same direct-edit pattern as removeLaunchEventUrl; errors are swallowed.
            try {
                val prefs = AdfurikunSdk.filePreferences
                if (prefs != null) {
                    val e = prefs.edit()
                    e.remove("severe_event_url$appId")
                    e.apply()
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Determine if the severe event succeeded.
         *
         * @return TRUE=Success,FALSE=Fail,NULL=Not saved
         */
        @JvmStatic
        fun isSevereEventValid(appId: String): Boolean? {
            // Same text-stored tri-state as isLaunchEventValid: blank gives null, otherwise
            // String.toBoolean decides.
            val strSevereEventValid = GlossomAdsPreferencesUtil.getString(AdfurikunSdk.filePreferences,"severe_event_valid$appId")
            return if (!strSevereEventValid.isNullOrBlank()) {
                strSevereEventValid.toBoolean()
            } else null
        }

        /**
         * Update the result of the severe event (TRUE/FALSE).
         *
         * @param isValid TRUE=Success,FALSE=Fail
         */
        @JvmStatic
        fun saveSevereEventValid(appId: String, isValid: Boolean) {
            // Stored as "true" or "false" text so isSevereEventValid can return null when nothing
            // was saved.
            GlossomAdsPreferencesUtil.setString(AdfurikunSdk.filePreferences,"severe_event_valid$appId", isValid.toString())
        }

        /**
         * Get session ID.
         *
         * @return Session ID
         */
        fun getSessionId(appId: String): String {
            // An empty default lets callers treat "" as "no session saved yet".
            return GlossomAdsPreferencesUtil.getString(AdfurikunSdk.filePreferences,"session_id$appId", "")
        }

        /**
         * Update the session ID.
         */
        fun saveSessionId(appId: String, sessionId: String) {
            // Each appId keeps exactly one session ID; saving again replaces it.
            GlossomAdsPreferencesUtil.setString(AdfurikunSdk.filePreferences,"session_id$appId", sessionId)
        }

        /**
         * Save the content ID of the RTB ad that played the tracking tag.
         */
        @JvmStatic
        fun saveRTBAdPlayedContentId(appId: String, contentId: String) {
            // Only one content ID is kept per app; each save replaces the previous one.
            GlossomAdsPreferencesUtil.setString(AdfurikunSdk.filePreferences,"rtb_ad_played_content_id$appId", contentId)
        }

        /**
         * Determines whether the content ID of the RTB ad that played the tracking tag is the same as the Prefs record.
         */
        @JvmStatic
        fun isRTBAdPlayedContentId(appId: String, contentId:String): Boolean {
            // Exact, case-sensitive comparison against the one stored ID. With nothing stored, any
            // non-empty contentId gives false.
            val storedId = GlossomAdsPreferencesUtil.getString(AdfurikunSdk.filePreferences,"rtb_ad_played_content_id$appId", "")
            return contentId == storedId
        }

        /**
         * Update the number of times you playback the ad.
         */
        @JvmStatic
        fun savePlaybackFrequency(appId: String?) {
            // A null or blank appId records nothing, so no key ends in an empty suffix.
            if (!appId.isNullOrBlank()) {
                try {
                    val prefs = AdfurikunSdk.filePreferences
                    if (prefs != null) {
                        val jsonObj = JSONObject()
                        // today is an Int from Util.frequencyDate and is compared as a number with
                        // the stored date.
                        val today = Util.frequencyDate
                        // count starts at 1 for this playback and adds
                        // the stored count only when the stored date equals today, so a record
                        // from any other day restarts at 1. Example: stored {date: today, count:
                        // 2} becomes count 3, while a record from an earlier date becomes count 1.
                        var count = 1
                        val strPlaybackFrequency = prefs.getString("playback_frequency$appId", "")
                        if (!strPlaybackFrequency.isNullOrBlank()) {
                            // Malformed stored JSON throws here; the catch below then leaves the
                            // stored value untouched.
                            val storedRecord = JSONObject(strPlaybackFrequency)
                            if (today == storedRecord.optInt("date", 0)) {
                                count += storedRecord.optInt("count", 0)
                            }
                        }
                        // The whole record is rewritten with today's date, so a stale date is
                        // replaced on the first playback of a new day.
                        jsonObj.put("date", today)
                        jsonObj.put("count", count)

                        val e = prefs.edit()
                        e.putString("playback_frequency$appId", jsonObj.toString())
                        e.apply()
                    }
                } catch (e: Exception) {
                }
            }
        }

        /**
         * Get the number of times you can playback ad.
         */
        @JvmStatic
        fun getPlaybackFrequency(appId: String?): Int {
            // Reads the counter written by savePlaybackFrequency. It also removes a stale record
            // as a side effect.
            try {
                if (!appId.isNullOrBlank()) {
                    val prefs = AdfurikunSdk.filePreferences
                    if (prefs != null) {
                        val strPlaybackFrequency = prefs.getString("playback_frequency$appId", "")
                        if (!strPlaybackFrequency.isNullOrBlank()) {
                            val jsonObj = JSONObject(strPlaybackFrequency)
                            val today = Util.frequencyDate
                            // A stored date equal to or later than today returns its count. An
                            // older date means the record belongs to a past day, so it is deleted
                            // and 0 is returned. Example: a record dated today with count 3
                            // returns 3, while one from an earlier date is removed and gives 0.
                            if (today <= jsonObj.optInt("date", 0)) {
                                return jsonObj.optInt("count", 0)
                            } else {
                                val e = prefs.edit()
                                e.remove("playback_frequency$appId")
                                e.apply()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }

            // Reached for a blank appId, missing preferences, no record, a stale record or a parse
            // error; all count as zero playbacks.
            return 0
        }

        /**
         * Delete the number of times to playback ad.
         */
        @JvmStatic
        fun removePlaybackFrequencyInfo() {
            try {
                val prefs = AdfurikunSdk.filePreferences
                if (prefs != null) {
                    val listKey = mutableListOf<String>()
                    // Collects matching keys first and removes them in a second pass. The test is
                    // a substring match, so any key containing playback_frequency is caught, which
                    // already takes in every playback_frequency_interval key as well.
                    prefs.all?.keys?.map {
                        if (it.contains("playback_frequency") || it.contains("playback_frequency_interval")) {
                            listKey.add(it)
                        }
                    }

                    val e = prefs.edit()
                    // Removes every collected key for all apps at once, not just one appId.
                    for (key in listKey) {
                        e.remove(key)
                        e.apply()
                    }
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Update the number of playback intervals allowed for the ad.
         */
        @JvmStatic
        fun savePlaybackFrequencyInterval(appId: String?) {
            // Uses the same date-and-count JSON scheme as savePlaybackFrequency, but under its own
            // key, so the two counters advance independently.
            if (!appId.isNullOrBlank()) {
                try {
                    val prefs = AdfurikunSdk.filePreferences
                    if (prefs != null) {
                        val jsonObj = JSONObject()
                        val today = Util.frequencyDate
                        // Starts at 1 and adds the stored count only when the stored date equals
                        // today. Example: {date: today, count: 4} becomes 5.
                        var count = 1
                        val strPlaybackFrequencyInterval = prefs.getString("playback_frequency_interval$appId", "")
                        if (!strPlaybackFrequencyInterval.isNullOrBlank()) {
                            val storedRecord = JSONObject(strPlaybackFrequencyInterval)
                            if (today == storedRecord.optInt("date", 0)) {
                                count += storedRecord.optInt("count", 0)
                            }
                        }
                        jsonObj.put("date", today)
                        jsonObj.put("count", count)

                        val e = prefs.edit()
                        e.putString("playback_frequency_interval$appId", jsonObj.toString())
                        e.apply()
                    }
                } catch (e: Exception) {
                }
            }
        }

        /**
         * Get the number of playback intervals of the ad.
         */
        @JvmStatic
        fun getPlaybackFrequencyInterval(appId: String?): Int {
            // Mirrors getPlaybackFrequency for the interval counter, including deleting a record
            // dated before today.
            try {
                if (!appId.isNullOrBlank()) {
                    val prefs = AdfurikunSdk.filePreferences
                    if (prefs != null) {
                        val strPlaybackFrequencyInterval = prefs.getString("playback_frequency_interval$appId", "")
                        if (!strPlaybackFrequencyInterval.isNullOrBlank()) {
                            val jsonObj = JSONObject(strPlaybackFrequencyInterval)
                            val today = Util.frequencyDate
                            // A stored date at or after today returns the count; an older one is
                            // removed and the method falls through to 0.
                            if (today <= jsonObj.optInt("date", 0)) {
                                return jsonObj.optInt("count", 0)
                            } else {
                                val e = prefs.edit()
                                e.remove("playback_frequency_interval$appId")
                                e.apply()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }

            // Zero for a blank appId, missing data, a stale record or unreadable JSON.
            return 0
        }

        /**
         * Add a member of InHouseAd (UserAdId) played today to Prefs.
         */
        fun addInHouseAdUserAdId(userAdId: String) {
            // Records each userAdId that was counted, so removeAllInHouseAdUserAdId can later find
            // every inhouse_ad_frequency key. The set ignores duplicates.
            try {
                val prefs = AdfurikunSdk.filePreferences
                if (prefs != null) {
                    // A null result from getStringSet falls back to a new empty set, so the add
                    // below always has a set to work on. A stored set is copied first, as the one
                    // that getStringSet returns must not be changed in place.
                    val userAdIdSet = prefs.getStringSet("inhouse_ad_user_ad_id_set", HashSet<String>())?.toHashSet()?: HashSet<String>()
                    userAdIdSet.add(userAdId)

                    val e = prefs.edit()
                    e.putStringSet("inhouse_ad_user_ad_id_set", userAdIdSet)
                    e.apply()
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Save today's date (yyyyMMdd) in Prefs as the last InHouseAd impression date.
         */
        fun saveInHouseAdLastImpDate() {
            try {
                // Formats the current date as eight digits (year, month, day) with the default
                // locale. Any formatting error is swallowed and nothing is saved.
                val strDate = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date()).toString()
                GlossomAdsPreferencesUtil.setString(AdfurikunSdk.filePreferences,"inhouse_ad_last_imp_date", strDate)
            } catch (e: Exception) {
            }
        }

        /**
         * Retrieve the date (yyyyMMdd) on which the InHouseAd was last played.
         */
        fun getInHouseAdLastImpDate(): String {
            // Returns the text saved by saveInHouseAdLastImpDate. With nothing saved, the result
            // is GlossomAdsPreferencesUtil.getString's default.
            return GlossomAdsPreferencesUtil.getString(AdfurikunSdk.filePreferences,"inhouse_ad_last_imp_date")
        }

        /**
         * Record the number of InHouseAds played.
         */
        @Synchronized
        fun incrementInHouseAdFrequency(userAdId: String) {
            // @Synchronized locks on the companion object, so two concurrent calls cannot both
            // read the same count and lose an increment. The date is stamped first, then the
            // counter is bumped, then the id is registered. Example: a stored 2 becomes 3.
            try {
                saveInHouseAdLastImpDate()

                val count = GlossomAdsPreferencesUtil.getInt(AdfurikunSdk.filePreferences, "inhouse_ad_frequency$userAdId", 0)
                GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.filePreferences,"inhouse_ad_frequency$userAdId", (count + 1))

                // Without this registration, removeAllInHouseAdUserAdId would not know this id's
                // counter key and would leave it behind.
                addInHouseAdUserAdId(userAdId)
            } catch (e: Exception) {
            }
        }

        /**
         * Retrieve the number of times Inhouse Ad was played.
         */
        fun getInHouseAdFrequency(userAdId: String): Int {
            // Within this class, the count is cleared only by removeInHouseAdFrequency (directly
            // or through removeAllInHouseAdUserAdId) or by clearCacheData.
            return GlossomAdsPreferencesUtil.getInt(AdfurikunSdk.filePreferences, "inhouse_ad_frequency$userAdId", 0)
        }

        /**
         * Delete the entry in Prefs that shows the number of times the InHouseAd was played.
         */
        fun removeInHouseAdFrequency(userAdId: String) {
            // Removes a single userAdId's counter but leaves that id in the registered set.
            try {
                val prefs = AdfurikunSdk.filePreferences
                if (prefs != null) {
                    val e = prefs.edit()
                    e.remove("inhouse_ad_frequency$userAdId")
                    e.apply()
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Delete all InHouseAd (UserAdId) played today in Prefs.
         */
        fun removeAllInHouseAdUserAdId() {
            // Removes each registered id's counter, each with its own edit, then drops the set
            // itself, so the next increment starts a fresh set.
            try {
                val prefs = AdfurikunSdk.filePreferences
                if (prefs != null) {
                    val userAdIdSet = prefs.getStringSet("inhouse_ad_user_ad_id_set", HashSet<String>())?: HashSet<String>()
                    for (userAdId in userAdIdSet) {
                        removeInHouseAdFrequency(userAdId)
                    }

                    val e = prefs.edit()
                    e.remove("inhouse_ad_user_ad_id_set")
                    e.apply()
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Delete the last InHouseAd impression date in Prefs.
         * Delete the number of times you played InHouseAd.
         */
        fun removeInHouseAdLastImpDate() {
            // Removes the last impression date, then cascades to every per-id counter and the id
            // set. One call therefore resets all in-house tracking.
            try {
                val prefs = AdfurikunSdk.filePreferences
                if (prefs != null) {
                    val e = prefs.edit()
                    e.remove("inhouse_ad_last_imp_date")
                    e.apply()
                    removeAllInHouseAdUserAdId()
                }
            } catch (e: Exception) {
            }
        }


        /**
         * Set whether to use InfoAPI with appId
         */
        @JvmStatic
        fun saveUseInfoApi(appId: String, isUseInfoApi: Boolean) {
            // Stored as a real boolean under is_use_info_api plus appId, with no separator.
            GlossomAdsPreferencesUtil.setBoolean(AdfurikunSdk.filePreferences,"is_use_info_api$appId", isUseInfoApi)
        }

        /**
         * Get whether to use InfoAPI
         */
        @JvmStatic
        fun isUseInfoApi(appId: String): Boolean {
            // false is returned when the flag was never saved for this app.
            return GlossomAdsPreferencesUtil.getBoolean(AdfurikunSdk.filePreferences,"is_use_info_api$appId", false)
        }

        /**
         * Delete every is_use_info_api entry and save the ones that were true
         * as previous_version_ entries.
         */
        @JvmStatic
        fun removeUseInfoApi() {
            // Every key starting with is_use_info_api is removed. The ones whose value was
            // true are collected first. Example: app "abc" with a true flag leaves only
            // previous_version_is_use_info_apiabc = true, which isPreviousVersionUseInfoApi reads.
            try {
                val prefs = AdfurikunSdk.filePreferences
                if (prefs != null) {
                    val listKey = ArrayList<String>()
                    prefs.all?.keys?.map {
                        if (it.startsWith("is_use_info_api")) {
                            // The value is read before the key is removed just below; reading it
                            // afterward would always give false.
                            if (GlossomAdsPreferencesUtil.getBoolean(AdfurikunSdk.filePreferences,it, false)) {
                                listKey.add(it)
                            }

                            val e = prefs.edit()
                            e.remove(it)
                            e.apply()
                        }
                    }

                    for (key in listKey) {
                        val e = prefs.edit()
                        // The marker key is the full old key with previous_version_ in front, and
                        // it is written through GlossomAdsPreferencesUtil.setBoolean.
                        GlossomAdsPreferencesUtil.setBoolean(prefs,"previous_version_$key", true)
                        e.apply()
                    }
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Reads the marker that removeUseInfoApi writes for apps whose flag was true. No default
         * is passed, so a missing key gives the helper's default.
         */
        @JvmStatic
        fun isPreviousVersionUseInfoApi(appId: String): Boolean {
            return GlossomAdsPreferencesUtil.getBoolean(AdfurikunSdk.filePreferences,"previous_version_is_use_info_api$appId")
        }

        /**
         * Clears one app's marker, so isPreviousVersionUseInfoApi no longer sees it.
         */
        @JvmStatic
        fun removePreviousVersionUseInfoApi(appId: String) {
            try {
                val prefs = AdfurikunSdk.filePreferences
                if (prefs != null) {
                    val e = prefs.edit()
                    e.remove("previous_version_is_use_info_api$appId")
                    e.apply()
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Maps each appId to a set of "adnwKey#state#time" strings. saveAdnwState builds every new
         * set from this map rather than from preferences, so the stored set holds only entries
         * saved since this map entry was last created.
         */
        var adnwStateSet: MutableMap<String, MutableSet<String>?> = mutableMapOf()
        /**
         * Saves the status of the adnetwork.
         *
         * @param adnwKey key ID of adnetwork
         * @param state status of the adnetwork
         */
        @Synchronized
        fun saveAdnwState(appId: String, adnwKey: String, state: AdnwState) {
            // @Synchronized on the companion object serializes the read-filter-write below, so
            // concurrent calls for different adnetworks do not overwrite each other's entries.
            try {
                val prefs = AdfurikunSdk.filePreferences
                if (prefs != null) {
                    // Creates an empty set for an app seen for the first time, or for one whose
                    // entry removeAdnwState set to null.
                    if (adnwStateSet[appId] == null) {
                        adnwStateSet[appId] = mutableSetOf()
                    }

                    // Drops any existing entry for this adnetwork before the new one is added, so
                    // each adnwKey appears once with its latest state.
                    val updateStateSet = adnwStateSet[appId]?.filter {
                        !it.contains("$adnwKey#")
                    }?.toMutableSet()
                    if (updateStateSet != null) {
                        // Each entry is stamped with Util.UNIXTime. Example: "adnw1#playing#"
                        // followed by that time value.
                        val currentTime = Util.UNIXTime
                        updateStateSet.add("$adnwKey#" + state.value + "#" + currentTime)

                        // Writes the whole replacement set under adnw_state plus appId; earlier
                        // stored entries not in memory are not merged in.
                        val e = prefs.edit()
                        e.putStringSet("adnw_state$appId", updateStateSet)
                        e.apply()

                        // Keeps memory in step with what was just written, so the next call
                        // filters the same set.
                        adnwStateSet[appId] = updateStateSet
                    }
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Reads from preferences, not from adnwStateSet. A missing key or missing preferences
         * gives a new empty set.
         */
        fun getAdnwStates(appId: String): MutableSet<String> {
            val prefs = AdfurikunSdk.filePreferences
            if (prefs != null) {
                val adnwStateSet = prefs.getStringSet("adnw_state$appId", HashSet<String>())
                if (adnwStateSet != null) {
                    return adnwStateSet
                }
            }

            return HashSet()
        }

        /**
         * Removes the status of the adnetwork.
         */
        fun removeAdnwState(appId: String) {
            // Clears both the stored set and the in-memory entry, so the next save starts from an
            // empty set.
            try {
                val prefs = AdfurikunSdk.filePreferences
                if (prefs != null) {
                    val e = prefs.edit()
                    e.remove("adnw_state$appId")
                    e.apply()

                    adnwStateSet [appId] = null
                }
            } catch (e: Exception) {
            }
        }

        @JvmStatic
        fun clearCacheData() {
            // Order matters: the event trackers are cleared first, then every preference key
            // (tracking id, flags, counters and settings for all apps), then the three download
            // areas, then the adfurikun cache folder. Any exception ends the remaining steps.
            try {
                AdfurikunEventTracker.clearEventData()
                AdfurikunRTBBeaconTracker.clearEventData()
                AdfurikunRTBTrackingTracker.clearEventData()

                val prefs = AdfurikunSdk.filePreferences
                if (prefs != null) {
                    // clear() removes every key in this preferences file, not only the ones
                    // written by FileUtil.
                    val e = prefs.edit()
                    e.clear()
                    e.apply()
                }

                // Delete all cached files (including others).
                var content = AdfurikunAdDownloadManager.getAdDownloadPath("rewardad", false)
                // The folder is listed only so each file can be logged before deletion. listFiles
                // returns null for a missing folder, which logs a count of 0.
                var contents = content.listFiles()
                LogUtil.v("adfurikun", "before delete cache area content count: ${contents?.size ?: 0}")
                contents?.forEach {
                    deleteContentInfoLog(it)
                }
                // Removes the folder itself along with its contents, so the "after" count below is
                // normally 0 because listFiles returns null.
                content.deleteRecursively()
                contents = content.listFiles()
                LogUtil.v("adfurikun", "after delete cache area content count: ${contents?.size ?: 0}")

                // Same log-then-delete sequence for the download path called without the false
                // flag.
                content = AdfurikunAdDownloadManager.getAdDownloadPath("rewardad")
                contents = content.listFiles()
                LogUtil.v("adfurikun", "before delete file area content count: ${contents?.size ?: 0}")
                contents?.forEach {
                    deleteContentInfoLog(it)
                }
                content.deleteRecursively()
                contents = content.listFiles()
                LogUtil.v("adfurikun", "after delete file area content count: ${contents?.size ?: 0}")

                // Same sequence for the rtb download area.
                content = AdfurikunAdDownloadManager.getAdDownloadPath("rtb")
                contents = content.listFiles()
                LogUtil.v("adfurikun", "before delete rtb area content count: ${contents?.size ?: 0}")
                contents?.forEach {
                    deleteContentInfoLog(it)
                }
                content.deleteRecursively()
                contents = content.listFiles()
                LogUtil.v("adfurikun", "after delete rtb area content count: ${contents?.size ?: 0}")

                // Also removes the adfurikun folder under the app cache path, which holds the ad
                // detail and getinfo files whose paths are built below.
                val path = "${AdfurikunSdk.appInfo?.cachePath}/adfurikun/"
                File(path).deleteRecursively()
            } catch (e: Exception) {
            }
        }

        @JvmStatic
        fun saveCurrentSdkVersion() {
            // Writes the fixed version string in this line. getCurrentSdkVersion returns "" until
            // this has run at least once since the last clearCacheData.
            GlossomAdsPreferencesUtil.setString(AdfurikunSdk.filePreferences,"current_sdk_version", "4.3.0")
        }

        @JvmStatic
        fun getCurrentSdkVersion(): String {
            // An empty default means no version has been recorded.
            return GlossomAdsPreferencesUtil.getString(AdfurikunSdk.filePreferences,"current_sdk_version", "")
        }


        /**
         * Save the info API fallback duration (seconds).
         *
         * @param time  duration(seconds)
         */
        @JvmStatic
        fun saveInfoApiFallbackDuration(appId: String, time: Int?) {
            // A null time stores 3600 seconds, so saveInfoApiFallbackTime always finds a duration.
            GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.filePreferences,"info_api_fallback_duration$appId", time ?: 3600) // Defaults to 1 hour
        }

        /**
         * Save the time (milliseconds) until which the info API fallback lasts.
         */
        @JvmStatic
        fun saveInfoApiFallbackTime(appId: String) {
            // The same 3600-second default covers an app whose duration was never saved.
            val duration = GlossomAdsPreferencesUtil.getInt(AdfurikunSdk.filePreferences,"info_api_fallback_duration$appId", 3600) // Defaults to 1 hour
            // Multiplying by a Long literal makes the product a Long before it is added to
            // currentTimeMillis. Example: 3600 gives 3,600,000 ms, so the stored time is one hour
            // from now.
            val milliDuration = duration * 1000L
            GlossomAdsPreferencesUtil.setLong(AdfurikunSdk.filePreferences,"info_api_fallback_time$appId", System.currentTimeMillis() + milliDuration)
        }

        /**
         * Get the info API fallback time (milliseconds)
         */
        @JvmStatic
        fun getInfoApiFallbackTime(appId: String): Long {
            // 0L means no fallback window was saved; it is earlier than any current time.
            return GlossomAdsPreferencesUtil.getLong(AdfurikunSdk.filePreferences,"info_api_fallback_time$appId", 0L)
        }

        /**
         * Delete the info API fallback times
         */
        @JvmStatic
        fun removeInfoApiFallbackTime() {
            try {
                val prefs = AdfurikunSdk.filePreferences
                if (prefs != null) {
                    // Substring match over all keys, so every app's fallback time is removed.
                    // Duration keys stay, because info_api_fallback_duration does not contain
                    // info_api_fallback_time.
                    val listKey = prefs.all?.keys?.filter {
                        it.contains("info_api_fallback_time")
                    }
                    if (listKey != null) {
                        for (key in listKey) {
                            val e = prefs.edit()
                            e.remove(key)
                            e.apply()
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Save auto_load_mode adload flg of cache
         */
        fun saveAdfAutoLoadModeCache(appId: String) {
            // Adds the appId to one shared string set; adding the same app twice leaves a single
            // entry.
            try {
                val prefs = AdfurikunSdk.filePreferences
                if (prefs != null) {
                    // A missing set becomes a new empty one, and a stored one a copy, before the add.
                    val cacheSet = prefs.getStringSet("adf_auto_load_mode_cache", HashSet<String>())?.toHashSet()?: HashSet<String>()
                    cacheSet.add(appId)

                    val e = prefs.edit()
                    e.putStringSet("adf_auto_load_mode_cache", cacheSet)
                    e.apply()
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Get auto_load_mode adload flg of cache
         */
        @JvmStatic
        fun isAdfAutoLoadModeCacheFlg(appId: String): Boolean {
            // Checks whether the appId was added by saveAdfAutoLoadModeCache.
            val prefs = AdfurikunSdk.filePreferences
            if (prefs != null) {
                val cacheSet = prefs.getStringSet("adf_auto_load_mode_cache", HashSet<String>())
                if (!cacheSet.isNullOrEmpty()) {
                    // Exact membership test on the stored set; an empty or missing set falls
                    // through to false.
                    return appId in cacheSet
                }
            }
            return false
        }

        /**
         * Delete auto_load_mode adload flg of cache
         */
        fun removeAdfAutoLoadModeCache(appId: String) {
            // Removes the appId and writes the set back; other apps' entries stay.
            try {
                val prefs = AdfurikunSdk.filePreferences
                if (prefs != null) {
                    val cacheSet = prefs.getStringSet("adf_auto_load_mode_cache", HashSet<String>())?.toHashSet()?: HashSet<String>()
                    cacheSet.remove(appId)

                    val e = prefs.edit()
                    e.putStringSet("adf_auto_load_mode_cache", cacheSet)
                    e.apply()
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Save crash flg
         */
        @JvmStatic
        fun saveAdfCrashFlg(appId: String?) {
            // Same shared-set scheme as the auto-load cache, under adf_crash_flg. A blank appId is
            // ignored.
            try {
                if (!appId.isNullOrBlank()) {
                    val prefs = AdfurikunSdk.filePreferences
                    if (prefs != null) {
                        val cacheSet = prefs.getStringSet("adf_crash_flg", HashSet<String>())?.toHashSet() ?: HashSet<String>()
                        cacheSet.add(appId)

                        val e = prefs.edit()
                        e.putStringSet("adf_crash_flg", cacheSet)
                        e.apply()
                    }
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Get crash flg
         */
        @JvmStatic
        fun isAdfCrashFlg(appId: String?): Boolean {
            // A blank appId, missing preferences or an empty set all give false.
            if (!appId.isNullOrBlank()) {
                val prefs = AdfurikunSdk.filePreferences
                if (prefs != null) {
                    val cacheSet = prefs.getStringSet("adf_crash_flg", HashSet<String>())
                    if (!cacheSet.isNullOrEmpty()) {
                        // True only if this exact appId was saved by saveAdfCrashFlg and not
                        // removed since.
                        return appId in cacheSet
                    }
                }
            }

            return false
        }

        /**
         * Delete crash flg
         */
        fun removeAdfCrashFlg(appId: String?) {
            // Removes one appId from the crash set; the set is rewritten even if the id was not in
            // it.
            try {
                if (!appId.isNullOrBlank()) {
                    val prefs = AdfurikunSdk.filePreferences
                    if (prefs != null) {
                        val cacheSet = prefs.getStringSet("adf_crash_flg", HashSet<String>())?.toHashSet() ?: HashSet<String>()
                        cacheSet.remove(appId)

                        val e = prefs.edit()
                        e.putStringSet("adf_crash_flg", cacheSet)
                        e.apply()
                    }
                }
            } catch (e: Exception) {
            }
        }

        @JvmStatic
        fun getDataFreeSpace(): Long {
            // Measures the file system that holds the device data directory.
            val stat = StatFs(Environment.getDataDirectory().path)

            // Free bytes are block size times available blocks; both are widened back to Long
            // before multiplying. Example: 4096-byte blocks with 1000 available give 4,096,000.
            val blockSize = stat.blockSizeLong.toInt()
            val availableBlocks = stat.availableBlocksLong.toInt()

            return blockSize.toLong() * availableBlocks.toLong()
        }

        //小数点第２位までを表示
        @JvmStatic
        fun getDataFreeSpaceToMega():String {
            // 1048576 is 1024 × 1024 bytes. "#.##" drops trailing zeros, so 4,096,000 bytes gives
            // "3.91MB" and exactly 2 MiB gives "2MB".
            return DecimalFormat("#.##").format(getDataFreeSpace().toDouble() / 1048576 )+"MB"
        }

        /**
         * Returns the names of findMatchingFiles' results with the suffix cut off and the prefix
         * kept.
         */
        fun findMatchingFileNames(context: Context?, startsWith: String, suffix: String): List<String> {
            val fileNames = mutableListOf<String>()
            val files = findMatchingFiles(context, startsWith, suffix)
            for (file in files) {
                // Example: startsWith "ad_" and suffix ".json" turn "ad_123.json" into "ad_123".
                fileNames.add(file.name.substring(0, file.name.length - suffix.length))
            }
            return fileNames
        }
        /**
         * Searches only the top level of the app cache directory, not its subfolders.
         */
        fun findMatchingFiles(context: Context?, startsWith: String, suffix: String): List<File> {
            val matchingFiles = mutableListOf<File>()
            // A null context gives an empty list rather than an error.
            if (context == null) return matchingFiles
            val cacheDirPath = context.applicationContext.cacheDir.absolutePath

            val directory = File(cacheDirPath)
            if (directory.exists() && directory.isDirectory) {
                // listFiles can return null on an I/O error; that case also returns the empty
                // list.
                val files = directory.listFiles() ?: return matchingFiles
                for (file in files) {
                    val fileName = file.name
                    // Both tests must pass; an empty startsWith or suffix matches every name.
                    if (fileName.startsWith(startsWith) && fileName.endsWith(suffix)) {
                        matchingFiles.add(file)
                    }
                }
            } else {
                // Written to standard error rather than LogUtil; the method still returns an empty
                // list.
                System.err.println("指定されたパスが存在しないか、ディレクトリではありません: $cacheDirPath")
            }
            return matchingFiles
        }

        /**
         * Record the play fail time of the fullscreen ad
         */
        fun setPlayFailTimeInfo(appId: String?, adnetworkKey: String?) {
            // For the same adnetwork, the fail time is added to the existing record and its other
            // times are kept.
            var info = getFullscreenAdTimeInfo(appId)
            if (info != null && info.adnetworkKey == adnetworkKey) {
                info.playFailTime = Date()
            } else {
                // A different adnetwork clears the old record and starts a new one holding only
                // the key and the fail time.
                clearFullscreenAdStatusTime(appId)
                info = FullscreenAdTimeInfo(adnetworkKey.orEmpty(), playFailTime = Date())
            }

            saveFullscreenAdTimeInfo(appId, info)
        }

        /**
         * Record the play start time of the fullscreen ad
         */
        fun setPlayStartTimeInfo(appId: String?, adnetworkKey: String?) {
            // Replaces the whole record with a new one holding only the start time, so any finish,
            // close or fail time from the previous play is dropped.
            val info = FullscreenAdTimeInfo(adnetworkKey.orEmpty(), Date())

            saveFullscreenAdTimeInfo(appId, info)
        }

        /**
         * Record the close time of the fullscreen ad
         */
        fun setCloseTimeInfo(appId: String?, adnetworkKey: String?) {
            // getFullscreenAdTimeInfo returns an object even when nothing is stored (with key ""),
            // so the key comparison is what actually decides whether a close time is recorded.
            val info = getFullscreenAdTimeInfo(appId)
            if (info != null && info.adnetworkKey == adnetworkKey) {
                // Only the close time changes; the start and finish times are written back
                // unchanged.
                info.closeTime = Date()

                saveFullscreenAdTimeInfo(appId, info)
            } else {
                LogUtil.w("adfurikun", "Not found play start time info")
            }
        }

        /**
         * Record the play complete time of the fullscreen ad
         */
        fun setPlayCompleteTimeInfo(appId: String?, adnetworkKey: String?) {
            // Same key check as setCloseTimeInfo; a mismatch only logs a warning.
            val info = getFullscreenAdTimeInfo(appId)
            if (info != null && info.adnetworkKey == adnetworkKey) {
                info.finishTime = Date()

                saveFullscreenAdTimeInfo(appId, info)
            } else {
                LogUtil.w("adfurikun", "Not found play start time info")
            }
        }

        /**
         * Returns null only for a blank appId, missing preferences or unreadable JSON. A missing
         * record gives an object with key "" and all times null.
         */
        fun getFullscreenAdTimeInfo(appId: String?): FullscreenAdTimeInfo? {
            if (appId.isNullOrBlank()) return null

            try {
                val prefs = AdfurikunSdk.filePreferences
                if (prefs != null) {
                    val strData = prefs.getString("full_screen_ad_time_info$appId", "")
                    val jsonObj = if (!strData.isNullOrBlank()) {
                        JSONObject(strData)
                    } else JSONObject()

                    // Stored field names differ from the property names, e.g. last_impression_time
                    // holds playStartTime.
                    val adnetworkKey = jsonObj.optString("last_played_adnetwork_key", "")
                    val impressionTime = jsonObj.optLong("last_impression_time", 0L)
                    val finishTime = jsonObj.optLong("last_finish_time", 0L)
                    val closeTime =  jsonObj.optLong("last_close_time", 0L)
                    val playErrorTime =  jsonObj.optLong("last_play_error_time", 0L)

                    // A stored time of 0 or below is treated as absent and becomes null.
                    return FullscreenAdTimeInfo(
                        adnetworkKey,
                        if (impressionTime > 0L) Date(impressionTime) else null,
                        if (finishTime > 0L) Date(finishTime) else null,
                        if (closeTime > 0L) Date(closeTime) else null,
                        if (playErrorTime > 0L) Date(playErrorTime) else null
                    )
                }
            } catch (e: Exception) {
            }

            return null
        }


        /**
         * A blank appId writes nothing, matching the read side, which returns null for blank ids.
         */
        private fun saveFullscreenAdTimeInfo(appId: String?, info: FullscreenAdTimeInfo) {
            if (appId.isNullOrBlank()) return

            try {
                val prefs = AdfurikunSdk.filePreferences
                if (prefs != null) {
                    val jsonObj = JSONObject()
                    jsonObj.put("last_played_adnetwork_key", info.adnetworkKey)
                    // Only non-null times are written. Absent fields read back as 0 and then as
                    // null, so null round-trips.
                    info.playStartTime?.also {
                        jsonObj.put("last_impression_time", it.time)
                    }
                    info.finishTime?.also {
                        jsonObj.put("last_finish_time", it.time)
                    }
                    info.closeTime?.also {
                        jsonObj.put("last_close_time", it.time)
                    }
                    info.playFailTime?.also {
                        jsonObj.put("last_play_error_time", it.time)
                    }

                    val e = prefs.edit()
                    // Replaces the whole stored record for this app.
                    e.putString("full_screen_ad_time_info$appId", jsonObj.toString())
                    e.apply()
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Removes the stored record, so the next read sees empty JSON.
         */
        fun clearFullscreenAdStatusTime(appId: String?) {
            try {
                val prefs = AdfurikunSdk.filePreferences
                if (prefs != null) {
                    val e = prefs.edit()
                    e.remove("full_screen_ad_time_info$appId")
                    e.apply()
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Play time info of a fullscreen ad
         */
        data class FullscreenAdTimeInfo(
            var adnetworkKey: String,
            var playStartTime: Date? = null,
            var finishTime: Date? = null,
            var closeTime: Date? = null,
            var playFailTime: Date? = null
        )

        @JvmStatic
        fun deleteFile(path: String): Boolean {
            /**
             * Deletes depth-first: children are removed before the directory itself, since
             * File.delete fails on a non-empty directory.
             */
            val target = File(path)
            if (target.isDirectory) {
                // A null listing (an unreadable directory) skips the children and goes straight to
                // delete.
                target.list()?.forEach { child ->
                    if (!deleteFile(File(target, child).path)) {
                        // The first child that fails stops the walk and returns false, leaving the
                        // remaining files and the directory in place.
                        return false
                    }
                }
            }

            /**
             * Also returns false for a path that does not exist.
             */
            return target.delete()
        }

        @JvmStatic
        fun getFillerFilePath(context: Context, appId: String): String {
            val path = StringBuilder()
            try {
                // Example: appId "abc" gives <cacheDir>/adfurikun/abc/filler.html. If building the
                // folder part throws, only "filler.html" is appended.
                path.append(context.cacheDir.path).append("/adfurikun/").append(appId).append("/")
            } catch (e: Exception) {
            }
            path.append("filler.html")

            return path.toString()
        }

        @JvmStatic
        fun getAdInfoDetailFilePath(appId: String, adInfoDetail: AdInfoDetail): String {
            val path = StringBuilder()
            try {
                // Uses the SDK's saved cache path rather than a Context.
                path.append(AdfurikunSdk.appInfo?.cachePath).append("/adfurikun/").append(appId).append("/")
            } catch (e: Exception) {
            }
            // Example: adNetworkKey "6000" with userAdId "u1" ends in
            // /adfurikun/<appId>/6000_u1.html.
            path.append(adInfoDetail.adNetworkKey).append("_").append(adInfoDetail.userAdId).append(".html")

            return path.toString()
        }

        @JvmStatic
        fun getGetInfoFilePath(appId: String): String {
            val path = StringBuilder()
            try {
                // Same folder layout as the ad detail path; this is the file clearCacheData later
                // removes with the rest of the adfurikun folder.
                path.append(AdfurikunSdk.appInfo?.cachePath).append("/adfurikun/").append(appId)
                    .append("/")
            } catch (e: Exception) {
            }
            path.append("adfurikun_getinfo.dat")

            return path.toString()
        }

        @JvmStatic
        fun saveAdfTrackingId(): String {
            // A new UUID is made and stored only while an activity is current. Otherwise "" is
            // returned and nothing is saved, so getAdfTrackingId tries again on its next call.
            val activity = AdfurikunSdk.currentActivity
            if (activity != null) {
                val newId = UUID.randomUUID().toString()
                GlossomAdsPreferencesUtil.setString(AdfurikunSdk.filePreferences,"adf_tracking_id", newId)

                return newId
            }
            return ""
        }

        fun getAdfTrackingId(): String {
            val adfTrackingId = GlossomAdsPreferencesUtil.getString(AdfurikunSdk.filePreferences,"adf_tracking_id")
            // Creates the ID lazily on first use. Because clearCacheData clears all preferences, a
            // new ID is generated after a cache clear.
            return if (adfTrackingId.isBlank()) saveAdfTrackingId()
            else adfTrackingId
        }

        @JvmStatic
        fun loadStringFile(path: String): String {
            // A missing file gives "" without opening anything.
            val file = File(path)
            if (!file.exists()) return ""

            var str = ""
            var br: BufferedReader? = null

            try {
                val isReader = FileInputStream(file)
                br = BufferedReader(InputStreamReader(isReader, "UTF-8"))
                // Blank lines are dropped and the rest are joined with no separator, so line
                // breaks are lost. Example: "a\n\nb" reads back as "ab".
                str = br.readLines().filter { line ->
                    line.isNotBlank()
                }.joinToString(separator = "")
            } catch (e: FileNotFoundException) {
            } catch (e: UnsupportedEncodingException) {
            } catch (e: IOException) {
            } finally {
                // Closing the reader also closes the wrapped FileInputStream. A read failure
                // leaves str as "".
                try {
                    br?.close()
                } catch (e: IOException) {
                }
            }

            return str
        }

        @JvmStatic
        fun saveStringFile(path: String, str: String) {
            // An empty path or empty text writes nothing, so an existing file is never truncated
            // by an empty save.
            if (path.isEmpty() || str.isEmpty()) return

            val file = File(path)
            val directory = file.parentFile
            // Creates any missing parent folders, e.g. adfurikun/<appId>/, before the file is
            // opened.
            if (directory != null && !directory.exists()) {
                directory.mkdirs()
            }

            try {
                val osWriter: OutputStreamWriter
                // FileOutputStream without append replaces any existing content.
                osWriter = OutputStreamWriter(FileOutputStream(file), "UTF-8")

                val pw = PrintWriter(osWriter)
                pw.write(str)
                // close flushes the text to the file. PrintWriter reports write errors only
                // through checkError, so none surface here.
                pw.close()

            } catch (e: FileNotFoundException) {
            } catch (e: UnsupportedEncodingException) {
            }
        }

        @JvmStatic
        fun deleteContentInfoLog(file: File) {
            // Only writes a verbose log entry with the file's name and last-modified time; the
            // caller does the deletion.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            LogUtil.v("adfurikun", "delete content info - name: ${file.name}, lastModified: ${sdf.format(
                Date(file.lastModified()))}")
        }
    }
}
