/*
 * Each provider reads one kind of device fact from Android every time its property is read, so no
 * value is cached, and returns the value types that Device groups. Most of them reach Android
 * through the shared ContextWrapper. Those that read a system service fall back to an empty list
 * or a fixed string when the service is missing, instead of failing. BuildProvider reads only the
 * static build fields.
 */
package jp.obvanex.sdk.android.v2.device

import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import jp.obvanex.sdk.android.v2.ContextWrapper

class BuildProvider {
    val build: Build
        get() = Build(android.os.Build.VERSION.RELEASE ?: "", android.os.Build.MODEL ?: "", android.os.Build.MANUFACTURER ?: "")
}

class CarrierProvider(private val contextWrapper: ContextWrapper) {
    /**
     * The network operator in use; an MCC+MNC shorter than 5 digits gives empty codes.
     */
    val carrier: List<Carrier>
        get() {
            val telephony = contextWrapper.context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return emptyList()
            val operator = telephony.networkOperator ?: ""
            // For an operator code such as "310260", the first three digits "310" become the MCC
            // and the rest, "260", the MNC.
            val known = operator.length >= 5
            // The list holds at most one entry, and that entry is always flagged as in use.
            return listOf(Carrier(telephony.networkOperatorName ?: "",
                if (known) operator.substring(0, 3) else "", if (known) operator.substring(3) else "", true))
        }
}

class DisplayProvider(private val contextWrapper: ContextWrapper) {
    val display: Display
        get() = contextWrapper.context.resources.displayMetrics.let { Display(it.widthPixels, it.heightPixels, it.density) }
}

/**
 * The advertising id comes from Google's ad-id service, an ad service that is not here: the id is empty.
 */
class IfaProvider(private val contextWrapper: ContextWrapper) {
    val ifa: String
        get() = ""
}

class AudioProvider(private val contextWrapper: ContextWrapper) {
    /**
     * The types of the audio output devices.
     */
    val audio: List<Audio>
        get() {
            val manager = contextWrapper.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                ?: return emptyList()
            // Each output device becomes one Audio entry that holds its device type constant; a
            // device with no outputs gives an empty list.
            return manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { Audio(it.type) }
        }
}

class NetworkConnectionProvider(private val contextWrapper: ContextWrapper) {
    val networkType: String
        get() {
            // A missing connectivity service gives "unknown", while an active network that has no
            // capabilities gives "none".
            val manager = contextWrapper.context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return "unknown"
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "none"
            // Wi-Fi is checked first, so a network that has both Wi-Fi and cellular transports
            // reports "wifi".
            return when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> "other"
            }
        }
}
