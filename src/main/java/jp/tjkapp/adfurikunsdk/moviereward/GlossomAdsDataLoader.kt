/*
 * Reads an HTTP response body as text for the Glossom ads loader base class. The constructors copy
 * request settings into the inherited fields. task then reads an already opened connection into a
 * GlossomAdsResponse, unzipping gzip when the content type names it, and marks success only for
 * HTTP 200.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.util.zip.GZIPInputStream

internal class GlossomAdsDataLoader : GlossomAdsLoader {
    constructor(handler: Handler?,
                listener: OnLoaderFinishListener?,
                url: String?,
                method: HttpMethod,
                readTimeout: Int = 15_000,
                connectionTimeout: Int = 15_000,
                bodyCompression: Int = 0
    ) : super() {
        mHandler = handler
        mListener = listener
        mUrl = url
        mHttpMethod = method
        mReadTimeout = readTimeout
        mConnectionTimeout = connectionTimeout
        mBodyCompression = bodyCompression
    }

    /**
     * Same as the first constructor, but it also keeps a ready-made parameter string and sets
     * mParams and mJsonObject to null.
     */
    constructor(handler: Handler?,
                listener: OnLoaderFinishListener?,
                url: String?,
                method: HttpMethod,
                paramsString: String?,
                readTimeout: Int = 15_000,
                connectionTimeout: Int = 15_000,
                bodyCompression: Int = 0
    ) : super() {
        mHandler = handler
        mListener = listener
        mUrl = url
        mHttpMethod = method
        mParamsString = paramsString
        mParams = null
        mJsonObject = null
        mReadTimeout = readTimeout
        mConnectionTimeout = connectionTimeout
        mBodyCompression = bodyCompression
    }

    @Throws(IOException::class)
    override fun task(connection: HttpURLConnection?, response: GlossomAdsResponse?, paramString: String?) {
        val inputStream: InputStream?
        var reader: BufferedReader? = null
        try {
            // With a null connection the response is left untouched and no exception is raised.
            if (connection != null) {
                // Gzip is detected from Content-Type alone: a type containing "gzip" wraps the
                // stream in GZIPInputStream, and Content-Encoding is not looked at.
                val contentType = connection.contentType
                inputStream =
                    if (contentType != null && contentType.contains("gzip")) {
                        GZIPInputStream(connection.inputStream)
                    } else {
                        connection.inputStream
                    }
                reader = BufferedReader(InputStreamReader(BufferedInputStream(inputStream, 5120), "UTF-8"))
                var line: String?
                val stringBuilder = StringBuilder()
                // readLine strips line terminators and nothing is added between lines, so a body
                // of "a\nb" is stored as "ab".
                while (reader.readLine().also { line = it } != null) {
                    stringBuilder.append(line)
                }
                response?.data = stringBuilder.toString()
                response?.responseCode = connection.responseCode
                // success is only ever set to true here. For any other status the response keeps
                // its earlier success value, while data and responseCode are still filled.
                if (response?.responseCode == HttpURLConnection.HTTP_OK) {
                    response.success = true
                }
            }
        } catch (e: IOException) {
            // The IOException goes back to the caller, and the finally block still closes the
            // reader, which is null if opening the stream failed.
            throw e
        } finally {
            GlossomAdsUtils.close(reader)
        }
    }

}
