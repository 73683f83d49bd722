package jp.tjkapp.adfurikunsdk.moviereward

/**
 * 再生イベントで渡すアプリ起動広告の情報
 */
class AppOpenAdData(val adfurikunAppId: String)
