package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Adfurikun 広告ネットワーク設定
 *
 * 広告配信で利用する広告ネットワークを指定するための列挙型を持つ
 */
class AdfurikunAdNetwork {
    /**
     * 利用可能な広告ネットワーク識別値を定義
     */
    enum class AdNetwork {
        /** AppLovin */
        APPLOVIN,
        /** UnityAds */
        UNITY_ADS,
        /** Maio */
        MAIO,
        /** Vungle */
        VUNGLE,
        /** Five */
        FIVE,
        /** AmoAd */
        AMOAD,
        /** Pangle */
        PANGLE,
        /** Five (custom) */
        FIVE_CUSTOM,
        /** ADMOB */
        ADMOB,
        /** ADMOB - GoogleAdManager */
        GAM,
        /** ironSource */
        IRONSOURCE,
        /** Mintegral */
        MINTEGRAL,
        /** Fyber */
        FYBER,
        /** InMobi */
        INMOBI,
        /** JsTag */
        JS_TAG,
        /** ADMOB - MCM */
        ADMOB_FOR_MCM,
    }
}
