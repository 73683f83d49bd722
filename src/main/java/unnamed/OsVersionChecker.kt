/*
 * True when the device's API level is 21 or higher.
 */
package unnamed

import android.os.Build

object OsVersionChecker {
    private const val MIN_SDK = 21

    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= MIN_SDK
}
