/*
 * Wraps one HttpURLConnection per request. Callers fill headers and params, call send() once to
 * get the status and response headers, then read the body and call close() to disconnect. The body
 * readers rely on the connection that send() created.
 */
package net.http.client

import com.google.gson.Gson
import java.io.Closeable
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * One HTTP request over HttpURLConnection: set headers and query params, send(), then read the
 * status, the response headers and the body (stream/copy/fromJson).
 */
class HttpRequest(private val url: String, private val method: String) : Closeable {

    interface ProgressListener {
        fun onProgress(current: Int, total: Int)
    }

    val headers = LinkedHashMap<String, String>()
    val params = LinkedHashMap<String, String>()
    var progressListener: ProgressListener? = null
    var statusCode = 0
        private set
    private var connection: HttpURLConnection? = null
    private var responseHeaders: Map<String?, List<String>> = emptyMap()

    fun send() {
        val query = params.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }
        val conn = URL(if (query.isEmpty()) url else "$url${if ('?' in url) '&' else '?'}$query").openConnection() as HttpURLConnection
        connection = conn
        conn.requestMethod = method
        headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }
        // Reading responseCode performs the request, so the method and headers must be set before
        // it.
        statusCode = conn.responseCode
        responseHeaders = conn.headerFields
    }

    /**
     * Header names match ignoring case, and the status line's null key never matches. When a
     * header repeats, the last value is returned.
     */
    fun getHeader(name: String): String? =
        responseHeaders.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.lastOrNull()

    /**
     * Throws if send() has not run yet.
     */
    fun stream(): InputStream = connection!!.inputStream

    /** Copies the body, reporting bytes copied against Content-Length (-1 when not sent). */
    fun copy(input: InputStream, output: OutputStream) {
        val total = connection?.contentLength ?: -1
        val buffer = ByteArray(8192)
        var current = 0
        while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            output.write(buffer, 0, read)
            current += read
            progressListener?.onProgress(current, total)
        }
    }

    fun <T> fromJson(type: Class<T>): T = InputStreamReader(stream(), Charsets.UTF_8).use { Gson().fromJson(it, type) }

    override fun close() {
        connection?.disconnect()
    }
}
