package com.belvetec.ang.handler

/**
 * Состояние скачивания обновления.
 */
enum class UpdateDownloadState {
    IDLE,
    DOWNLOADING,
    READY,
    ERROR
}
