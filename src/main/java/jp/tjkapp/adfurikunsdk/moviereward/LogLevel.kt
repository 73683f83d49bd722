package jp.tjkapp.adfurikunsdk.moviereward

/**
 * SDK 内で出力するログレベル
 */
enum class LogLevel {
    /**
     * Entries run from most to least verbose, and NONE turns logging off.
     */
    VERBOSE,    // Android の verbose 相当。詳細なログを出力する
    DEBUG,      // Android の debug 相当。デバッグ目的のログを出力する
    INFO,       // Android の info 相当。一般的なログを出力する
    WARNING,    // Android の warn 相当。注意を要するログを出力する
    ERROR,      // Android の error 相当。エラーログを出力する
    SEVERE,
    NONE,       // ログを出力しない
}
