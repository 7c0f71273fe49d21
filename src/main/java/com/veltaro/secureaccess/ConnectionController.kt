/*
 * Starts and stops a WireGuard tunnel from config text, either passed in or held in SessionStore.
 * Each config-applying path runs the text through prepareConfigForConnect, which pins the
 * keepalive and applies the stored split-tunnel exclusions, then writes the result to a file in
 * filesDir. connect starts WireGuardVpnService and waits for the outcome, and the up/down flag in
 * TunnelRuntime is written after every connect and disconnect attempt. The two apply methods
 * restart a running tunnel with disconnect, a 400 ms pause and connect; when the tunnel is down
 * they only rewrite the file.
 */
package com.veltaro.secureaccess

import android.content.Context
import android.content.Intent
import android.util.Log
import com.wireguard.android.backend.GoBackend
import java.io.File

class ConnectionController(private val context: Context) {

    /**
     * File writes, the store and service start/stop all go through the application context; only
     * preparePermissionIntent uses the constructor's context.
     */
    private val appContext = context.applicationContext
    private val store = SessionStore(appContext)

    companion object {
        private const val TAG = "ConnectionController"
        const val TUNNEL_NAME = "readnow24"

        /**
         * Выставляет PersistentKeepalive = 25.
         * Если поле есть — заменяет значение. Если нет — добавляет после [Peer].
         */
        fun normalizeKeepalive(configText: String): String {
            // CRLF becomes LF first, so no split line keeps a stray carriage return. For example,
            // "[Peer]\r\nPublicKey = K" has no keepalive, so it becomes
            // "[Peer]\nPersistentKeepalive = 25\nPublicKey = K\n".
            val normalized = configText.replace("\r\n", "\n")
            val lines = normalized.lines().toMutableList()

            var found = false
            // Every matching line is rewritten, so duplicate keepalive lines all end up as 25, not
            // just the first.
            for (i in lines.indices) {
                if (lines[i].trim().startsWith("PersistentKeepalive", ignoreCase = true)) {
                    lines[i] = "PersistentKeepalive = 25"
                    found = true
                }
            }

            if (!found) {
                // The line is inserted only under the first [Peer] section; with no [Peer] line,
                // the text comes back without a keepalive.
                val peerIdx = lines.indexOfFirst { it.trim().startsWith("[Peer]", ignoreCase = true) }
                if (peerIdx >= 0) {
                    lines.add(peerIdx + 1, "PersistentKeepalive = 25")
                }
            }

            // The result is trimmed and given exactly one trailing newline, so an empty input
            // returns "\n".
            return lines.joinToString("\n").trim() + "\n"
        }
    }

    fun preparePermissionIntent(): Intent? {
        // Returns the system consent intent that must be launched before connecting, or null when
        // VPN permission is already granted.
        return GoBackend.VpnService.prepare(context)
    }

    fun isUp(): Boolean {
        return TunnelRuntime.isUp()
    }

    fun connect(configText: String) {
        if (configText.isBlank()) {
            AppLog.e(TAG, "connect: config is blank")
            throw IllegalStateException("Конфиг пустой. Выйдите и войдите заново.")
        }
        try {
            val prepared = prepareConfigForConnect(configText)
            if (prepared.isBlank()) {
                AppLog.e(TAG, "connect: prepared config is blank")
                throw IllegalStateException("Конфиг пустой после подготовки")
            }
            // The file is written before the start attempt, so it holds the last attempted config
            // even if starting fails.
            val configFile = File(appContext.filesDir, "readnow24.conf")
            configFile.writeText(prepared)

            AppLog.i(TAG, "connect: starting WireGuardVpnService")
            // startAndWait reports success as a boolean. On false, the reason comes from
            // WireGuardVpnService.lastError, with a generic message as fallback.
            val ok = try {
                WireGuardVpnService.startAndWait(appContext, prepared)
            } catch (e: Exception) {
                Log.e(TAG, "Ошибка: ${e.message}", e)
                AppLog.e(TAG, "WireGuardVpnService.start failed: ${e.message}", e)
                throw IllegalStateException(e.message ?: "Ошибка подключения", e)
            }
            if (!ok) {
                TunnelRuntime.markUp(false)
                val error = WireGuardVpnService.lastError ?: "Ошибка подключения"
                AppLog.e(TAG, "connect failed: $error")
                throw IllegalStateException(error)
            }
            TunnelRuntime.markUp(true)
            AppLog.i(TAG, "connect: tunnel up")
        } catch (e: IllegalStateException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка: ${e.message}", e)
            AppLog.e(TAG, "connect unexpected: ${e.message}", e)
            TunnelRuntime.markUp(false)
            throw IllegalStateException(e.message ?: "Ошибка подключения", e)
        }
    }

    fun disconnect() {
        // When the flag already reads down, no stop is sent, but the flag is still written false.
        if (!isUp()) {
            TunnelRuntime.markUp(false)
            AppLog.i(TAG, "disconnect: already down")
            return
        }
        try {
            WireGuardVpnService.stop(appContext)
            TunnelRuntime.markUp(false)
            AppLog.i(TAG, "disconnect: stop requested")
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка: ${e.message}", e)
            AppLog.e(TAG, "disconnect failed: ${e.message}", e)
            TunnelRuntime.markUp(false)
        }
    }

    @Throws(InterruptedException::class)
    fun applySplitAndRestartIfNeeded(): Boolean {
        // Returns false and changes nothing when no config is stored; a stored but blank config
        // throws instead.
        val base = store.configText ?: return false
        if (base.isBlank()) {
            AppLog.e(TAG, "applySplit: blank config")
            throw IllegalStateException("Конфиг пустой")
        }
        val wasUp = isUp()
        if (wasUp) {
            disconnect()
            // The pause separates stop from start. Thread.sleep is why InterruptedException is
            // declared, and failures from connect propagate to the caller.
            Thread.sleep(400)
            connect(base)
        } else {
            // Just regenerate the config file.
            val prepared = prepareConfigForConnect(base)
            val configFile = File(appContext.filesDir, "readnow24.conf")
            configFile.writeText(prepared)
        }
        return true
    }

    @Throws(InterruptedException::class)
    fun applyRemoteConfigIfChanged(remoteConfig: String): Boolean {
        // Both sides are trimmed before comparing, so differences only in surrounding whitespace
        // count as unchanged.
        val remote = remoteConfig.trim()
        if (remote.isBlank()) {
            AppLog.e(TAG, "applyRemote: blank remote config ignored")
            return false
        }
        val local = store.configText?.trim().orEmpty()
        if (remote == local) {
            AppLog.i(TAG, "config unchanged")
            return false
        }
        AppLog.i(TAG, "config changed on server — updating")
        // The new config is saved before any restart, so it stays stored even if the reconnect
        // below throws.
        store.configText = remote
        val wasUp = isUp()
        if (wasUp) {
            disconnect()
            Thread.sleep(400)
            connect(remote)
        } else {
            val prepared = prepareConfigForConnect(remote)
            File(appContext.filesDir, "readnow24.conf").writeText(prepared)
        }
        return true
    }

    fun prepareConfigForConnect(configText: String): String {
        // Keepalive first, then split tunnel on top.
        val afterKeepalive = normalizeKeepalive(configText)
        // Exclusions are read from the store on every call, so the same base config gives a
        // different file once the split list changes.
        val exclusions = store.splitExclusionList()
        return SplitTunnel.applyToConfig(afterKeepalive, exclusions)
    }
}
