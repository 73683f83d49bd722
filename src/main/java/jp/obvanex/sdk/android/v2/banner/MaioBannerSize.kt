package jp.obvanex.sdk.android.v2.banner

/**
 * バナーのサイズ (dp)
 */
class MaioBannerSize(val width: Int, val height: Int) {
    companion object {
        /**
         * Reads the XML size as "WIDTHxHEIGHT", e.g. "320x50"; other text gives null.
         */
        fun fromString(value: String): MaioBannerSize? {
            val parts = value.lowercase().split("x")
            val width = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: return null
            val height = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: return null
            return if (parts.size == 2) MaioBannerSize(width, height) else null
        }
    }
}
