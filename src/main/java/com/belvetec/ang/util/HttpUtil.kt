package com.belvetec.ang.util

import android.util.Base64
import com.belvetec.ang.dto.UrlContentRequest
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

object HttpUtil {
    /**
     * Used when a request gives no user agent, and for every download.
     */
    private const val DEFAULT_USER_AGENT = "BunkerVPN"

    data class UrlResponse(val body: String, val headers: Map<String, String>)

    /**
     * GETs the body of [request]'s URL; null on any failure or a non-2xx answer.
     */
    fun getUrlContent(request: UrlContentRequest): String? = getUrlResponse(request)?.body

    /**
     * GETs the body and the response headers (names lower-cased); null on any failure or a
     * non-2xx answer.
     */
    fun getUrlResponse(request: UrlContentRequest): UrlResponse? {
        var conn: HttpURLConnection? = null
        return try {
            conn = openConnection(request.url, request.timeout, request.httpPort, request.username, request.password)
            conn.setRequestProperty("User-Agent", request.userAgent ?: DEFAULT_USER_AGENT)
            // Reading responseCode sends the request. A connect or timeout error throws here and
            // ends in the catch block, which returns null.
            val code = conn.responseCode
            if (code !in 200..299) {
                LogUtil.w("com.bunker.vpn", "GET ${request.url} failed with HTTP $code")
                return null
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // The null key, which HttpURLConnection uses for the status line, is dropped. Repeated
            // headers are joined with commas. Lower-casing can make two names collide if they
            // differ only in case, and toMap then keeps the later one.
            val headers = conn.headerFields
                .filterKeys { it != null }
                .map { (name, values) -> name.lowercase() to values.joinToString(",") }
                .toMap()
            UrlResponse(body, headers)
        } catch (e: Exception) {
            LogUtil.w("com.bunker.vpn", "GET ${request.url} failed: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Streams [url] into [file], reporting (bytes read, total or -1). False on failure, and a
     * partial file is deleted.
     */
    fun downloadToFile(url: String, file: File, httpPort: Int = 0, onProgress: (Long, Long) -> Unit): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            // Downloads use a fixed 30 000 ms connect and read timeout and send no proxy
            // credentials.
            conn = openConnection(url, 30000, httpPort, null, null)
            conn.setRequestProperty("User-Agent", DEFAULT_USER_AGENT)
            if (conn.responseCode !in 200..299) return false
            // This is -1 when the server sends no length, and it is passed on as the total.
            val total = conn.contentLengthLong
            // A file with no parent directory skips directory creation.
            file.parentFile?.mkdirs()
            conn.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        // Called after each chunk of up to 64 KiB, on the calling thread, with the
                        // running byte count.
                        onProgress(done, total)
                    }
                }
            }
            true
        } catch (e: Exception) {
            LogUtil.w("com.bunker.vpn", "Download of $url failed: ${e.message}")
            // Deletes the file so that a truncated download is not left behind.
            file.delete()
            false
        } finally {
            conn?.disconnect()
        }
    }

    private fun openConnection(
        url: String,
        timeout: Int,
        httpPort: Int,
        username: String?,
        password: String?,
    ): HttpURLConnection {
        val target = URL(url)
        // Port 0 means a direct connection. Any other value routes through an HTTP proxy on the
        // loopback address at that port.
        val conn = if (httpPort != 0) {
            val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", httpPort))
            target.openConnection(proxy) as HttpURLConnection
        } else {
            target.openConnection() as HttpURLConnection
        }
        // Credentials are sent only through a proxy, and only when both are non-empty. They go as
        // a Basic Proxy-Authorization header: base64 of "user:pass" with no line breaks.
        if (httpPort != 0 && !username.isNullOrEmpty() && !password.isNullOrEmpty()) {
            val token = Base64.encodeToString("$username:$password".toByteArray(), Base64.NO_WRAP)
            conn.setRequestProperty("Proxy-Authorization", "Basic $token")
        }
        conn.connectTimeout = timeout
        conn.readTimeout = timeout
        conn.instanceFollowRedirects = true
        conn.requestMethod = "GET"
        return conn
    }
}
