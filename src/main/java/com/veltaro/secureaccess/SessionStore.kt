/*
 * Stores an access token, config text, an expiry string and split-tunnel exclusion text in a
 * private SharedPreferences file. Every property read and write goes straight to the preferences,
 * so the object holds no copy of its own. Exclusion text is saved trimmed and only parsed into a
 * list when asked for. A session counts as present only when both token and config text are
 * non-blank. Clearing wipes every stored key and deletes two config files in internal storage, and
 * a reset also empties the cache directory.
 */
package com.veltaro.secureaccess

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/**
 * Сессия для переподключений (WireGuard) и настройки split-туннеля.
 */
class SessionStore(context: Context) {

    companion object {
        private const val PREFS = "secure_access_session"
        private const val KEY_TOKEN = "access_token"
        private const val KEY_CONFIG = "config_text"
        private const val KEY_EXPIRES = "expires_at"
        private const val KEY_SPLIT_EXCLUSIONS = "split_exclusions"
    }

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var accessToken: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    var configText: String?
        get() = prefs.getString(KEY_CONFIG, null)
        set(value) = prefs.edit().putString(KEY_CONFIG, value).apply()

    var expiresAt: String?
        get() = prefs.getString(KEY_EXPIRES, null)
        set(value) = prefs.edit().putString(KEY_EXPIRES, value).apply()

    /** Исключения split-туннеля: домены/IP через запятую, точку с запятой или с новой строки. */
    var splitExclusions: String
        get() = prefs.getString(KEY_SPLIT_EXCLUSIONS, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SPLIT_EXCLUSIONS, value.trim()).apply()

    fun splitExclusionList(): List<String> {
        return splitExclusions
            .split(',', ';', '\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    fun hasSession(): Boolean = !accessToken.isNullOrBlank() && !configText.isNullOrBlank()

    fun clear() {
        prefs.edit().clear().apply()
        clearLocalConfigFile()
    }

    /**
     * Сброс на этом устройстве: настройки, сессия, локальный .conf-файл,
     * временные файлы.
     */
    fun resetLocalSettings() {
        prefs.edit().clear().apply()
        clearLocalConfigFile()
        // A failure to delete the cache is swallowed, so the reset still returns normally after
        // preferences and config files are cleared.
        runCatching { appContext.cacheDir.deleteRecursively() }
    }

    private fun clearLocalConfigFile() {
        runCatching { File(appContext.filesDir, "readnow24.conf").delete() }
        runCatching { File(appContext.filesDir, "secure_access.conf").delete() }
    }
}
