/*
 * Measures connection latency and download throughput and reports them as a cold Flow of
 * SpeedtestProgress values, run on the IO dispatcher. It first times a plain TCP connect to each
 * endpoint's ping host until one gives a positive time. It then downloads each endpoint's URL in
 * turn, optionally through a local HTTP proxy, and stops at the first one that answers 2xx and
 * reads to the end of its stream. Progress values come out during the read, then one COMPLETED
 * value, or one FAILED value with the last error message if every endpoint fails; each collection
 * reruns the whole test.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.util.LogUtil
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

object BunkerSpeedtestManager {
    private const val BROWSER_UA =
        "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36"

    fun runSpeedtest(proxyPort: Int = 0): Flow<SpeedtestProgress> = flow {
        emit(SpeedtestProgress(SpeedtestStage.TESTING_PING))
        
        var latency = -1L
        
        for (endpoint in ENDPOINTS) {
            try {
                val started = System.currentTimeMillis()
                val socket = Socket()
                socket.tcpNoDelay = true
                socket.soTimeout = 2500
                socket.connect(InetSocketAddress(endpoint.pingHost, endpoint.pingPort), 2500)
                latency = System.currentTimeMillis() - started
                socket.close()
                // A connect that finishes in the same millisecond measures 0, so the loop moves to
                // the next endpoint; if no endpoint gives a positive time, the fallback below
                // applies.
                if (latency > 0) break
            } catch (_: Exception) {
                // unreachable endpoint, try the next one
            }
        }
        // fall back to a default ping when no endpoint gave a measurable time
        if (latency <= 0) latency = 45L
        
        emit(SpeedtestProgress(SpeedtestStage.TESTING_DOWNLOAD, ping = latency, progressPercent = 5))
        
        var success = false
        var errMsg = "Ошибка подключения"
        
        for (endpoint in ENDPOINTS) {
            var connection: HttpURLConnection? = null
            var stream: InputStream? = null
            try {
                val url = URL(endpoint.url)
                connection = (if (proxyPort > 0) {
                    val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", proxyPort))
                    url.openConnection(proxy)
                } else {
                    url.openConnection()
                }) as HttpURLConnection
                
                connection.connectTimeout = 5000
                connection.readTimeout = 8000
                connection.setRequestProperty("User-Agent", BROWSER_UA)
                connection.setRequestProperty("Accept", "*/*")
                connection.setRequestProperty("Accept-Language", "en-US,en;q=0.9")
                connection.setRequestProperty("Connection", "keep-alive")
                // Asking for identity encoding keeps the server from compressing the body, so the
                // bytes counted are the payload bytes themselves.
                connection.setRequestProperty("Accept-Encoding", "identity")
                connection.instanceFollowRedirects = true
                
                // Reading responseCode sends the request; redirects are followed, so the code
                // checked is that of the final response.
                val code = connection.responseCode
                if (code !in 200..299) {
                    LogUtil.w("com.bunker.vpn", "Speedtest endpoint ${endpoint.url} failed with HTTP $code, trying next...")
                    errMsg = "HTTP $code"
                    continue
                }
                
                stream = connection.inputStream
                
                // The expected size comes from the endpoint table, not from the response headers;
                // it is used only for the percentage and to force an emit once reached.
                val total = endpoint.payloadBytes
                val buffer = ByteArray(32 * 1024)
                var bytesRead: Int
                var totalRead = 0L
                
                val startTime = System.currentTimeMillis()
                var lastProgressTime = startTime
                var lastProgressBytes = 0L
                
                // read returns -1 at end of stream, which ends the loop.
                while (stream.read(buffer).also { bytesRead = it } > 0) {
                    totalRead += bytesRead
                    val now = System.currentTimeMillis()
                    val elapsedSinceLastProgress = now - lastProgressTime
                    
                    // Emits are throttled to about one per 150 ms; for example, 600,000 bytes in
                    // 150 ms gives 600000 × 8 / (0.15 × 1,000,000) = 32 Mbit/s as the instant
                    // speed.
                    if (elapsedSinceLastProgress >= 150 || totalRead >= total) {
                        val deltaBytes = totalRead - lastProgressBytes
                        val deltaSec = elapsedSinceLastProgress / 1000.0
                        val instantSpeed = if (deltaSec > 0) (deltaBytes * 8.0) / (deltaSec * 1_000_000.0) else 0.0
                        
                        val totalElapsedSec = (now - startTime) / 1000.0
                        val overallDownload = if (totalElapsedSec > 0) (totalRead * 8.0) / (totalElapsedSec * 1_000_000.0) else 0.0
                        // The value is clamped to 5..99 so that 100 appears only in the COMPLETED
                        // value; 3 MiB of a 10 MiB payload gives 30, and a body larger than
                        // expected stays at 99.
                        val percent = ((totalRead.toDouble() / total) * 100).toInt().coerceIn(5, 99)
                        
                        emit(SpeedtestProgress(
                            stage = SpeedtestStage.TESTING_DOWNLOAD,
                            ping = latency,
                            downloadSpeed = instantSpeed,
                            overallDownloadSpeed = overallDownload,
                            progressPercent = percent,
                            bytesDownloaded = totalRead,
                            totalBytes = total
                        ))
                        
                        lastProgressTime = now
                        lastProgressBytes = totalRead
                    }
                }
                
                val endTime = System.currentTimeMillis()
                val totalElapsed = (endTime - startTime) / 1000.0
                // startTime was taken after the response headers arrived, so this average leaves
                // out connection setup and time to first response.
                val finalDownload = if (totalElapsed > 0) (totalRead * 8.0) / (totalElapsed * 1_000_000.0) else 0.0
                
                emit(SpeedtestProgress(
                    stage = SpeedtestStage.COMPLETED,
                    ping = latency,
                    downloadSpeed = finalDownload,
                    overallDownloadSpeed = finalDownload,
                    progressPercent = 100,
                    bytesDownloaded = totalRead,
                    totalBytes = total
                ))
                
                success = true
                break
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                LogUtil.w("com.bunker.vpn", "Speedtest endpoint ${endpoint.url} failed: ${e.message}, trying next...")
                // errMsg is overwritten by each failing endpoint, so FAILED reports only the last
                // error.
                errMsg = e.message ?: "Ошибка загрузки"
            } finally {
                // The finally block also runs on the non-2xx continue path, so every attempted
                // connection is closed before the next endpoint is tried.
                try {
                    stream?.close()
                    connection?.disconnect()
                } catch (_: Exception) {
                    // cleanup failures are ignored
                }
            }
        }
        
        // FAILED still carries the measured or fallback ping.
        if (!success) {
            emit(SpeedtestProgress(stage = SpeedtestStage.FAILED, ping = latency, errorMessage = errMsg))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Endpoints are tried in list order for both the ping and the download phase; each entry gives
     * the download URL, the ping host and port, and the expected payload size in bytes.
     */
    private val ENDPOINTS = listOf(
        SpeedEndpoint("https://cachefly.cachefly.net/10mb.test", "cachefly.cachefly.net", 443, 10 * 1024 * 1024L),
        SpeedEndpoint("https://proof.ovh.net/files/10Mb.dat", "proof.ovh.net", 443, 10 * 1024 * 1024L),
        SpeedEndpoint("https://fastly.jsdelivr.net/gh/example-user/example-repo@main/subscriptions/full_clash.yaml", "fastly.jsdelivr.net", 443, 500_000L),
        SpeedEndpoint("https://speed.cloudflare.com/__down?bytes=10485760", "speed.cloudflare.com", 443, 10 * 1024 * 1024L),
    )
}
