/*
 * Wraps a MovieErrorType in an error object whose code and English help message are fixed at
 * construction, optionally with a list of per-network errors. The message is chosen by a when that
 * names each of the eleven enum values, so every type gets its own text. JvmOverloads gives Java
 * callers a one-argument constructor that leaves the list null.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class AdfurikunMovieError @JvmOverloads constructor(
    errorType: MovieErrorType,
    adNetworkErrorList: List<AdNetworkError>? = null
){
    val errorType = errorType
    val errorCode = errorType.code
    /**
     * Built once during construction; buildErrorMessage uses only its argument, so calling it from
     * an initializer does not depend on fields that are not yet set.
     */
    val errorMessage = buildErrorMessage(errorType)
    val adNetworkErrorList = adNetworkErrorList

    private fun buildErrorMessage(errorType: MovieErrorType): String {
        var errorMessage = ""

        // The empty starting value is always replaced, because every enum value has a branch.
        when(errorType) {
            MovieErrorType.OUT_OF_STOCK -> {
                errorMessage = "Ad request failed due to no inventory returned from the ADNW.\n\n" +
                        "- Please refer to the manual: https://docs.example/sdk-android/wiki/広告取得に失敗する場合\n" +
                        "- Ask the Adfurikun team to check the inventory status.\n" +
                        "- Implement a retry mechanism with a delay."
            }
            MovieErrorType.NO_AD_NETWORK -> {
                errorMessage = "No available ADNW was configured for delivery.\n\n" +
                        "- Please refer to the manual: https://docs.example/sdk-android/wiki/広告取得に失敗する場合"
            }
            MovieErrorType.INVALID_APP_ID -> {
                errorMessage = "Invalid App ID.\n\n" +
                        "- Please check your implementation."
            }
            MovieErrorType.NETWORK_DISCONNECT -> {
                errorMessage = "Network connection is not available.\n\n" +
                        "- Please check your network connection."
            }
            MovieErrorType.API_REQUEST_FAILURE -> {
                errorMessage = "Failed to fetch delivery configuration.\n\n" +
                        "- Please check the network connection on the device."
            }
            MovieErrorType.ALREADY_LOADING -> {
                errorMessage = "Ad loading is already in progress.\n\n" +
                        "- Please check your implementation to ensure that a new load is triggered only after the success or failure callback is received."
            }
            MovieErrorType.EXCEED_FREQUENCY -> {
                errorMessage = "AppOpenAd frequency has been exceeded.\n\n" +
                        "- Please try again after some time."
            }
            MovieErrorType.SHORT_INTERVAL -> {
                errorMessage = "AppOpenAd interval has not been reached.\n\n" +
                        "- Please try again after some time."
            }
            MovieErrorType.AD_NOT_READY -> {
                errorMessage = "Ad is not ready.\n\n" +
                        "- Please play it after it is ready."
            }
            MovieErrorType.ALREADY_PLAYING -> {
                errorMessage = "Ad playing is already in progress.\n\n" +
                        "- Please play the ad, it is not currently playing."
            }
            // This text points callers to adNetworkErrorList, which is null when the constructor
            // is given no list.
            MovieErrorType.INTERNAL_ERROR -> {
                errorMessage = "Internal error occurred.\n\n" +
                        "- Please check AdNetworkError for more information."
            }
        }

        return errorMessage
    }

    /**
     * Codes run from 100 to 107 for the first eight values and from 1000 to 1002 for the last
     * three; errorCode exposes the code of the wrapped type.
     */
    enum class MovieErrorType(val code: Int) {
        OUT_OF_STOCK(100),
        NO_AD_NETWORK(101),
        INVALID_APP_ID(102),
        NETWORK_DISCONNECT(103),
        API_REQUEST_FAILURE(104),
        ALREADY_LOADING(105),
        EXCEED_FREQUENCY(106),
        SHORT_INTERVAL(107),
        AD_NOT_READY(1000),
        ALREADY_PLAYING(1001),
        INTERNAL_ERROR(1002),
    }
}
