package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.extension.isComplexType
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

/**
 * Умная очистка серверов (дедупликация и контроль доступности)
 */
internal suspend fun MainViewModel.smartCleanServers() {
    // Cancellation is rethrown by the first catch so the coroutine stops, and only other failures
    // reach the log and toast.
    try {
        val uniqueIdentities = mutableSetOf<String>()
        val toRemove = mutableSetOf<String>()

        // Собираем кандидатов на удаление из текущего списка серверов
        for (item in currentServers()) {
            val node = item.profile

            // Критерий 1: Дедупликация для некомплексных типов конфигурации
            // A server that failed its test claims no identity, so a working copy of it is kept.
            if (!node.configType.isComplexType() && item.testDelayMillis >= 0) {
                val identity = node.duplicateIdentity()
                // The first working server with a given identity is kept and later ones are
                // removed, so list order decides which copy survives.
                if (!uniqueIdentities.add(identity)) {
                    toRemove.add(item.guid)
                }
            }

            // Критерий 2: Исключение нерабочих узлов (отрицательная задержка теста)
            if (item.testDelayMillis < 0) {
                toRemove.add(item.guid)
            }
        }

        // Удаляем собранные GUID
        for (guid in toRemove) {
            dataSource.removeServer(guid)
        }

        cacheMutex.withLock { groupDataCache.clear() }
        setupGroupTab(true)

        if (toRemove.isNotEmpty()) {
            // The count is distinct GUIDs, so a server that is both a duplicate and unreachable
            // counts once.
            toast("🧹 Очищено: ${toRemove.size} (дубликаты и недоступные узлы)")
        } else {
            toast("✨ Все узлы в списке активны и уникальны")
        }
    } catch (e: CancellationException) { throw e
    } catch (e: Exception) {
        LogUtil.e("com.bunker.vpn", "Smart clean failed", e)
        toastError(R.string.toast_failure)
    }
}
