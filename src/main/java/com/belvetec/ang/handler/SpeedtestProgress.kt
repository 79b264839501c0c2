package com.belvetec.ang.handler

/**
 * Stages of one speed test run, in the order BunkerSpeedtestManager emits them; COMPLETED and
 * FAILED end the run.
 */
enum class SpeedtestStage {
    IDLE,
    TESTING_PING,
    TESTING_DOWNLOAD,
    COMPLETED,
    FAILED
}

/**
 * One emission of a speed test: ping in ms, speeds in Mbit/s (last interval and whole download),
 * progress 0..100, bytes read so far and the expected size, and the error of a failed run.
 */
data class SpeedtestProgress(
    val stage: SpeedtestStage,
    val ping: Long = 0L,
    val downloadSpeed: Double = 0.0,
    val overallDownloadSpeed: Double = 0.0,
    val progressPercent: Int = 0,
    val bytesDownloaded: Long = 0L,
    val totalBytes: Long = 0L,
    val errorMessage: String? = null,
)
