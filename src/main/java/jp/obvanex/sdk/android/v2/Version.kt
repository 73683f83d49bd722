/*
 * Keeps a single version instance, built once in the companion; toString gives major.minor.patch
 * and adds "-label" only when a pre-release label is set, so the values here print 2.0.0.
 */
package jp.obvanex.sdk.android.v2

/**
 * SDK のバージョン
 */
class Version private constructor(val major: Int, val minor: Int, val patch: Int, val preRelease: String) {
    override fun toString(): String =
        "$major.$minor.$patch" + if (preRelease.isEmpty()) "" else "-$preRelease"

    companion object {
        private val instance = Version(2, 0, 0, "")

        fun getInstance(): Version = instance
    }
}
