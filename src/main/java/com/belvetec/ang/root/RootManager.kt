package com.belvetec.ang.root

import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

/**
 * Root access through `su -c <command>`. The su binary is taken from the system property
 * "bunker.su" (default "su", found on PATH), so a run on a host can point it at the stand-in in
 * stubs/.
 */
object RootManager {
    @Volatile
    private var rootGranted = false

    private fun suPath(): String = System.getProperty("bunker.su")?.takeIf { it.isNotBlank() } ?: "su"

    /** The last known root state, without asking again. */
    fun cachedRoot(): Boolean = rootGranted

    /** Asks su for root off the main thread; true when it answers as uid 0. */
    suspend fun requestRoot(): Boolean = withContext(Dispatchers.IO) { refresh() }

    /** Checks root again now (blocking); true when `su -c id` answers as uid 0. */
    fun refresh(): Boolean {
        val output = exec("id")
        rootGranted = output?.contains("uid=0") == true
        return rootGranted
    }

    /** Runs [commands] in one su call; false when su is missing or fails. */
    fun run(vararg commands: String): Boolean = exec(commands.joinToString("; ")) != null

    private fun exec(command: String): String? = runCatching {
        val process = ProcessBuilder(suPath(), "-c", command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        if (!process.waitFor(15, TimeUnit.SECONDS)) {
            process.destroy()
            return@runCatching null
        }
        if (process.exitValue() == 0) output else null
    }.onFailure { LogUtil.w("com.bunker.vpn", "su failed: ${it.message}") }.getOrNull()
}
