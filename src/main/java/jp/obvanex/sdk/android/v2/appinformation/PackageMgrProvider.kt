/*
 * Reads this app's own PackageInfo from the package manager, with no extra flags, each time the
 * property is read.
 */
package jp.obvanex.sdk.android.v2.appinformation

import android.content.pm.PackageInfo
import jp.obvanex.sdk.android.v2.ContextWrapper

class PackageMgrProvider(private val contextWrapper: ContextWrapper) {
    val packageInfo: PackageInfo
        get() = contextWrapper.context.packageManager.getPackageInfo(contextWrapper.context.packageName, 0)
}
