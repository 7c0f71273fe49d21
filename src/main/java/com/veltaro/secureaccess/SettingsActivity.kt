/*
 * Lets the user edit split-tunnel exclusions, save or apply them, and email the app log to
 * support. The exclusion text always passes through SessionStore before anything else reads it.
 * Saving then rebuilds the stored config on an IO thread, and applying asks ConnectionController
 * to apply the split and reports the result in a toast. Both coroutines run in lifecycleScope, so
 * they are cancelled if the activity is destroyed.
 */
package com.veltaro.secureaccess

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : AppCompatActivity() {

    private lateinit var store: SessionStore
    private lateinit var connection: ConnectionController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.init(this)
        AppLog.i(TAG, "SettingsActivity.onCreate")
        setContentView(R.layout.activity_settings)

        store = SessionStore(this)
        connection = ConnectionController(this)

        val input = findViewById<TextInputEditText>(R.id.inputExclusions)
        input.setText(store.splitExclusions)

        findViewById<MaterialButton>(R.id.btnSaveSettings).setOnClickListener {
            // The toast shows at once, before config preparation finishes. Preparation is skipped
            // when no config text is stored, and its result is ignored.
            store.splitExclusions = input.text?.toString().orEmpty()
            Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show()
            lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    store.configText?.let { connection.prepareConfigForConnect(it) }
                }
            }
        }

        findViewById<MaterialButton>(R.id.btnApplySplit).setOnClickListener {
            // The exclusions are stored first, so the controller reads the new value when it
            // applies the split.
            store.splitExclusions = input.text?.toString().orEmpty()
            val btn = it
            // Disabling the button blocks a second, overlapping apply. withContext resumes on the
            // main thread, so re-enabling it and showing the toasts are UI-safe.
            btn.isEnabled = false
            lifecycleScope.launch {
                val result = withContext(Dispatchers.IO) {
                    // runCatching turns any thrown error into a Result, so a failure shows its
                    // message in a toast instead of crashing the activity.
                    runCatching { connection.applySplitAndRestartIfNeeded() }
                }
                btn.isEnabled = true
                result.onFailure { error ->
                    AppLog.e(TAG, "apply failed: ${error.message}", error)
                    Toast.makeText(
                        this@SettingsActivity,
                        getString(R.string.settings_apply_failed, error.message.orEmpty()),
                        Toast.LENGTH_LONG,
                    ).show()
                }.onSuccess {
                    Toast.makeText(this@SettingsActivity, R.string.settings_applied, Toast.LENGTH_LONG).show()
                }
            }
        }

        findViewById<MaterialButton>(R.id.btnSendLog).setOnClickListener {
            sendLogFile()
        }

        findViewById<MaterialButton>(R.id.btnBackSettings).setOnClickListener { finish() }
    }

    private fun sendLogFile() {
        try {
            AppLog.init(this)
            AppLog.i(TAG, "user requested send log to support")
            val file = AppLog.logFile(this)
            // A missing or zero-length log shows a toast and opens no chooser.
            if (!file.exists() || file.length() == 0L) {
                Toast.makeText(this, R.string.logs_not_found, Toast.LENGTH_LONG).show()
                return
            }
            // The authority must match a FileProvider declared for "<package>.fileprovider".
            // Otherwise getUriForFile throws, and the catch below reports the error.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val email = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.support_email)))
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.log_email_subject))
                putExtra(Intent.EXTRA_TEXT, getString(R.string.log_email_body))
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this grant, the chosen mail app could not read the content URI attached
                // as the stream.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(email, getString(R.string.send_log)))
        } catch (e: Exception) {
            // Any failure, including having no app that can handle the send intent, is logged and
            // shown in a toast instead of crashing.
            AppLog.e(TAG, "sendLog failed: ${e.message}", e)
            Toast.makeText(this, getString(R.string.send_log_failed, e.message.orEmpty()), Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private const val TAG = "SettingsActivity"
    }
}
