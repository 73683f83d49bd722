/*
 * Plain value types for build, carrier, display and audio facts, grouped in Device, which flattens
 * part of them into a map keyed by strings.
 */
package jp.obvanex.sdk.android.v2.device

data class Build(val osVersion: String, val model: String, val manufacturer: String)

data class Carrier(val carrierName: String, val mcc: String, val mnc: String, val isUsing: Boolean)

data class Display(val displayWidth: Int, val displayHeight: Int, val density: Float)

data class Audio(val value: Int)

/**
 * 端末情報
 */
class Device(
    val build: Build,
    val carrier: List<Carrier>,
    val display: Display,
    val ifa: String,
    val audio: List<Audio>,
    val networkType: String,
) {
    /**
     * Only build, display, ifa and network type go into the map, so the carrier and audio lists
     * are left out; "os" is always the literal android, and density is widened to Double.
     */
    fun deviceInfoBean(): Map<String, Any?> = mapOf(
        "os" to "android",
        "osVer" to build.osVersion,
        "model" to build.model,
        "manufacturer" to build.manufacturer,
        "displayWidth" to display.displayWidth,
        "displayHeight" to display.displayHeight,
        "density" to display.density.toDouble(),
        "ifa" to ifa,
        "networkType" to networkType,
    )
}
