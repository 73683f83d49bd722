/*
 * Carries the SDK version string together with the app's package name and version name, both read
 * from a PackageInfo.
 */
package jp.obvanex.sdk.android.v2.appinformation

import android.content.pm.PackageInfo

/**
 * アプリの情報
 */
class AppInformation(val sdkVersion: String, packageInfo: PackageInfo) {
    val bundleName: String = packageInfo.packageName
    val version: String = packageInfo.versionName ?: ""
}
