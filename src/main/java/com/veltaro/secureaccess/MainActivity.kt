/*
 * Runs the main screen: a switch that brings the WireGuard tunnel up or down through
 * ConnectionController, the subscription expiry text and banner, and buttons for the account page,
 * settings, logout and local reset. onCreate binds views and listeners. onResume registers the
 * state receiver, shows the tunnel state and the stored expiry from SessionStore, then asks the
 * server for fresh status and config in a coroutine. Every state change, whether from the user, a
 * service broadcast or a network result, ends in showStatus, which sets the status text, the
 * switch and its label together. The movingSwitch flag stops those programmatic switch moves from
 * re-entering the switch listener.
 */
package com.veltaro.secureaccess

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Главный экран: переключатель доступа (WireGuard), срок подписки, личный кабинет, настройки, выход.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate. Every listener, receiver and coroutine below reads these fields, and
     * reading a lateinit field before it is set throws.
     */
    private lateinit var store: SessionStore
    private lateinit var connection: ConnectionController
    private lateinit var statusText: TextView
    private lateinit var switchConnect: SwitchMaterial
    private lateinit var switchLabel: TextView
    private lateinit var expiresText: TextView
    private lateinit var expiryBanner: View
    private lateinit var expiryWarningText: TextView

    // Set while the code moves the switch, so its listener neither connects nor disconnects.
    private var movingSwitch = false

    /**
     * Registered when the activity is constructed, as the Activity Result API requires before the
     * activity starts. RESULT_OK from the system consent screen goes straight to connectNow, and
     * any other result leads to the denied dialog.
     */
    private val vpnConsent =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) connectNow() else showPermissionDenied()
        }

    /**
     * Maps the service broadcast to a status. EXTRA_UP true wins even when an error extra is
     * present. Otherwise a non-null error gives ERROR, for example up=false with error "timeout"
     * shows the connect_failed text with "timeout". Anything else gives IDLE.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val error = intent.getStringExtra(WireGuardVpnService.EXTRA_ERROR)
            showStatus(
                when {
                    intent.getBooleanExtra(WireGuardVpnService.EXTRA_UP, false) -> ConnectionStatus.UP
                    error != null -> ConnectionStatus.ERROR
                    else -> ConnectionStatus.IDLE
                },
                error,
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AppLog is initialised first, because AppLog sends lines logged before init only to
        // logcat and not to the log file.
        AppLog.init(this)
        setContentView(R.layout.activity_main)
        store = SessionStore(this)
        connection = ConnectionController(this)
        SubscriptionNotifier.ensureChannel(this)
        BrandStyle.applyGradient(findViewById(R.id.brandTitle))

        statusText = findViewById(R.id.statusText)
        switchConnect = findViewById(R.id.switchConnect)
        switchLabel = findViewById(R.id.switchLabel)
        expiresText = findViewById(R.id.expiresText)
        expiryBanner = findViewById(R.id.expiryBanner)
        expiryWarningText = findViewById(R.id.expiryWarningText)

        // The listener only acts on user moves. Checking calls onSwitchOn, which may turn the
        // switch back off. Unchecking disconnects and shows idle at once, without waiting for a
        // broadcast from the service.
        switchConnect.setOnCheckedChangeListener { _, checked ->
            if (movingSwitch) return@setOnCheckedChangeListener
            if (checked) onSwitchOn() else {
                connection.disconnect()
                showStatus(ConnectionStatus.IDLE)
            }
        }
        findViewById<MaterialButton>(R.id.btnRenew).setOnClickListener { openAccount() }
        findViewById<TextView>(R.id.renewHint).setOnClickListener { openAccount() }
        findViewById<MaterialButton>(R.id.btnAccount).setOnClickListener { openAccount() }
        findViewById<MaterialButton>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        val btnLogout = findViewById<MaterialButton>(R.id.btnLogout)
        // A tap stops the tunnel, clears the session and returns to login. A long press asks
        // before resetting local settings instead.
        btnLogout.setOnClickListener {
            connection.disconnect()
            store.clear()
            backToLogin()
        }
        btnLogout.setOnLongClickListener {
            confirmReset()
            // Returning true consumes the long press, so the ordinary click listener does not also
            // log the user out.
            true
        }
    }

    /**
     * The receiver exists only between onResume and onPause, so broadcasts update the screen only
     * while it is visible. The state is therefore read again from connection.isUp() on each
     * resume, which catches changes made while the screen was paused.
     */
    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(WireGuardVpnService.ACTION_STATE_CHANGED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later the receiver is registered as not exported, so broadcasts
            // from other apps cannot reach it.
            registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(stateReceiver, filter)
        }
        showStatus(if (connection.isUp()) ConnectionStatus.UP else ConnectionStatus.IDLE)
        showSubscription()
        // The stored expiry is shown first, so the screen is filled at once. refreshSubscription
        // then replaces it only if the server answers.
        refreshSubscription()
    }

    override fun onPause() {
        unregisterReceiver(stateReceiver)
        super.onPause()
    }

    /**
     * The banner appears only when isExpiringSoon holds. If daysRemaining gives null, the count
     * falls back to 0. For example, an expiry three days away shows "Подписка заканчивается через
     * 3 дн.".
     */
    private fun showSubscription() {
        val expiresAt = store.expiresAt
        expiresText.text = SubscriptionGuard.formatActiveUntil(expiresAt)
        val soon = SubscriptionGuard.isExpiringSoon(expiresAt)
        expiryBanner.visibility = if (soon) View.VISIBLE else View.GONE
        if (soon) {
            expiryWarningText.text =
                getString(R.string.expiry_warning, SubscriptionGuard.daysRemaining(expiresAt) ?: 0)
        }
    }

    /** Статус подписки и conf с сервера; при ошибке сохранённое состояние остаётся. */
    private fun refreshSubscription() {
        // Without a token no request is made, and the screen keeps the stored values.
        val token = store.accessToken ?: return
        lifecycleScope.launch {
            val status = withContext(Dispatchers.IO) {
                // Any exception becomes null, so a network failure and an empty answer both show
                // config_load_error and leave the stored expiry untouched.
                runCatching { ApiClient.getSubscriptionStatus(token) }.getOrNull()
            }
            if (status == null) {
                statusText.setText(R.string.config_load_error)
                return@launch
            }
            // An inactive subscription stops the tunnel. The server's message is shown if present.
            // Otherwise the text is sub_inactive only when full.subscriptionActive is explicitly
            // false; a null value gives access_disabled.
            if (!status.isActive) {
                connection.disconnect()
                showOff(status.message ?: getString(
                    if (status.full?.subscriptionActive == false) R.string.sub_inactive else R.string.access_disabled
                ))
                return@launch
            }
            // The stored expiry is overwritten only when the server sends one, and
            // showSubscription then reads it back from the store.
            status.expiresAt?.let { store.expiresAt = it }
            showSubscription()
            SubscriptionNotifier.maybeNotify(this@MainActivity, store.expiresAt)

            // If fetching the config throws, the load error is shown. A null answer or a null
            // config ends the refresh silently.
            val remote = withContext(Dispatchers.IO) { runCatching { ApiClient.refreshConfig(token) } }
            val config = remote.getOrElse {
                statusText.setText(R.string.config_load_error)
                return@launch
            }?.config ?: return@launch
            // applyRemoteConfigIfChanged returns whether anything changed. When it did, the status
            // is read again from isUp(), because applying the config may have restarted the
            // tunnel. If it throws, the exception message is shown as an error.
            val changed = withContext(Dispatchers.IO) {
                runCatching { connection.applyRemoteConfigIfChanged(config) }
            }
            changed.onSuccess { updated ->
                if (updated) {
                    Toast.makeText(this@MainActivity, R.string.config_updated, Toast.LENGTH_SHORT).show()
                    showStatus(if (connection.isUp()) ConnectionStatus.UP else ConnectionStatus.IDLE)
                }
            }.onFailure { showStatus(ConnectionStatus.ERROR, it.message) }
        }
    }

    /**
     * The checks run in order: expiry, then stored config, then VPN permission. Each failed check
     * calls showOff, which moves the switch back off.
     */
    private fun onSwitchOn() {
        if (SubscriptionGuard.isExpired(store.expiresAt)) {
            showOff(getString(R.string.status_expired))
            return
        }
        if (store.configText.isNullOrBlank()) {
            showOff(getString(R.string.no_config))
            return
        }
        // A null consent intent means permission is already granted, so the tunnel connects at
        // once. Otherwise an explanation dialog comes before the system consent screen.
        val consent = connection.preparePermissionIntent() ?: return connectNow()
        // The dialog cannot be cancelled, so the user must pick a button. Cancel resets the switch
        // through IDLE; without that, the switch would stay checked with nothing running.
        AlertDialog.Builder(this)
            .setTitle(R.string.vpn_permission_title)
            .setMessage(R.string.vpn_permission_explain)
            .setPositiveButton(R.string.vpn_permission_continue) { _, _ -> vpnConsent.launch(consent) }
            .setNegativeButton(R.string.vpn_permission_cancel) { _, _ -> showStatus(ConnectionStatus.IDLE) }
            .setCancelable(false)
            .show()
    }

    /**
     * After a refusal the switch goes back off, and the dialog offers the system VPN settings
     * screen.
     */
    private fun showPermissionDenied() {
        showStatus(ConnectionStatus.IDLE)
        AlertDialog.Builder(this)
            .setTitle(R.string.permission_denied)
            .setMessage(R.string.vpn_permission_denied_body)
            .setPositiveButton(R.string.open_vpn_settings) { _, _ ->
                startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    /** connect() ждёт ответа WireGuardVpnService (до 25 с), поэтому идёт не в главном потоке. */
    private fun connectNow() {
        // The config is read when the connection starts, which may be after the consent screen.
        // orEmpty turns a missing value into an empty string for connect.
        val config = store.configText.orEmpty()
        // CONNECTING counts as on in showStatus, so the switch stays checked while the connection
        // is made.
        showStatus(ConnectionStatus.CONNECTING)
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { runCatching { connection.connect(config) } }
                .onSuccess { showStatus(ConnectionStatus.UP) }
                .onFailure { showStatus(ConnectionStatus.ERROR, it.message) }
        }
    }

    /**
     * CONNECTING and UP both turn the switch on. IDLE and DOWN share the idle text. ERROR shows
     * the given error, or the generic error text when none is given.
     */
    private fun showStatus(status: ConnectionStatus, error: String? = null) {
        statusText.text = when (status) {
            ConnectionStatus.CONNECTING -> getString(R.string.status_connecting)
            ConnectionStatus.UP -> getString(R.string.status_up)
            ConnectionStatus.ERROR ->
                getString(R.string.connect_failed, error ?: getString(R.string.status_error))
            ConnectionStatus.IDLE, ConnectionStatus.DOWN -> getString(R.string.status_idle)
        }
        val on = status == ConnectionStatus.UP || status == ConnectionStatus.CONNECTING
        // The flag is held only while isChecked changes. Without it, setting the switch off would
        // call disconnect, and setting it on would run onSwitchOn again.
        movingSwitch = true
        switchConnect.isChecked = on
        movingSwitch = false
        switchLabel.setText(if (on) R.string.deactivate_access else R.string.activate_access)
    }

    /** Switch off, with [reason] in place of the idle status. */
    private fun showOff(reason: String) {
        // The status comes first, because showStatus writes the idle text; the reason then
        // replaces it.
        showStatus(ConnectionStatus.IDLE)
        statusText.text = reason
    }

    private fun confirmReset() {
        AlertDialog.Builder(this)
            .setTitle(R.string.reset_settings)
            .setMessage(R.string.reset_settings_confirm)
            .setPositiveButton(R.string.reset_settings) { _, _ ->
                connection.disconnect()
                // The tunnel is stopped before local settings and the session are reset. Login
                // follows, because no session is left.
                store.resetLocalSettings()
                Toast.makeText(this, R.string.reset_done, Toast.LENGTH_SHORT).show()
                backToLogin()
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun backToLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        // finish() removes this screen, so Back from login does not return to it.
        finish()
    }

    private fun openAccount() {
        // The account page opens in whatever app handles a VIEW intent for ACCOUNT_URL.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SubscriptionNotifier.ACCOUNT_URL)))
    }
}
