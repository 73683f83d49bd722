package jp.tjkapp.adfurikunsdk.moviereward

/**
 * 広告ネットワークごとのエラー
 */
class AdNetworkError(val adNetworkKey: String?, val errorCode: Int? = null, val errorMessage: String? = null)
