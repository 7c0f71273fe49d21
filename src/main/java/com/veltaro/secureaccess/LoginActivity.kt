/*
 * Runs the sign-in screen. On launch it either sends a still-valid stored session straight to
 * MainActivity or drops an expired one and shows the form. Pressing sign-in checks the fields and
 * runs ApiClient.login on the IO dispatcher. Back on the main thread, it either saves the token,
 * config and expiry into SessionStore and opens MainActivity, or shows the error inline.
 * classifyLoginError then maps the failure's code and text to an optional dialog, and both dialogs
 * and two buttons open the register or payment page in a browser.
 */
package com.veltaro.secureaccess

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    /**
     * Follow-up chosen after a failed login: send the user to registration, to payment, or do
     * nothing beyond the inline error.
     */
    private enum class LoginErrorKind { REGISTER, PAYMENT, NONE }

    /**
     * Assigned first thing in onCreate, before any read, so every later use sees the initialized
     * store.
     */
    private lateinit var store: SessionStore

    companion object {
        private const val PAYMENT_URL = "https://portal.example/payment"
        private const val REGISTER_URL = "https://portal.example/register"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = SessionStore(this)

        // A stored session that is not expired skips the form entirely; finish removes this screen
        // so Back does not return to it.
        if (store.hasSession() && !SubscriptionGuard.isExpired(store.expiresAt)) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }
        // Reached only when there is no session or it is expired; stored data is cleared whenever
        // the expiry counts as expired, even if no session was found.
        if (SubscriptionGuard.isExpired(store.expiresAt)) {
            store.clear()
        }

        setContentView(R.layout.activity_login)
        BrandStyle.applyGradient(findViewById(R.id.brandTitle))

        val emailInput = findViewById<TextInputEditText>(R.id.inputEmail)
        val passwordInput = findViewById<TextInputEditText>(R.id.inputPassword)
        val btn = findViewById<MaterialButton>(R.id.btnSignIn)
        val progress = findViewById<ProgressBar>(R.id.progress)
        val errorText = findViewById<TextView>(R.id.errorText)
        val btnGoAccount = findViewById<MaterialButton>(R.id.btnGoAccount)
        val btnRegister = findViewById<MaterialButton>(R.id.btnRegister)

        btnRegister.setOnClickListener {
            openInBrowser(REGISTER_URL)
        }
        btnGoAccount.setOnClickListener {
            openInBrowser(PAYMENT_URL)
        }

        btn.setOnClickListener {
            // Email is trimmed but the password is taken as typed, so surrounding spaces stay part
            // of it.
            val email = emailInput.text?.toString()?.trim().orEmpty()
            val password = passwordInput.text?.toString().orEmpty()
            if (email.isEmpty() || password.isEmpty()) {
                showInlineError(errorText, "Укажите email и пароль")
                return@setOnClickListener
            }
            // Disabling the button stops a second request while one is in flight; the old error
            // and account button are hidden for the new attempt.
            btn.isEnabled = false
            progress.visibility = View.VISIBLE
            errorText.visibility = View.GONE
            btnGoAccount.visibility = View.GONE

            lifecycleScope.launch {
                val outcome = withContext(Dispatchers.IO) {
                    try {
                        ApiClient.login(email, password)
                    } catch (e: Throwable) {
                        // Any thrown error becomes Err with code 0, so classification then depends
                        // on the message text alone.
                        ApiClient.LoginOutcome.Err(0, e.message ?: getString(R.string.login_failed))
                    }
                }
                // This runs back on the main thread, since lifecycleScope launches on the main
                // dispatcher, and re-enables the form for both outcomes.
                progress.visibility = View.GONE
                btn.isEnabled = true

                when (outcome) {
                    is ApiClient.LoginOutcome.Ok -> {
                        val result = outcome.result
                        // Saving these before starting MainActivity means the check in onCreate
                        // passes on the next launch.
                        store.accessToken = result.accessToken
                        store.configText = result.config
                        store.expiresAt = result.expiresAt
                        Toast.makeText(this@LoginActivity, "Вход выполнен", Toast.LENGTH_SHORT).show()
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        finish()
                    }
                    is ApiClient.LoginOutcome.Err -> {
                        // A blank server message falls back to the generic login_failed string.
                        val msg = outcome.message.ifBlank { getString(R.string.login_failed) }
                        showInlineError(errorText, msg)
                        when (classifyLoginError(outcome.code, msg)) {
                            LoginErrorKind.REGISTER -> showRegisterDialog()
                            LoginErrorKind.PAYMENT -> showPaymentDialog()
                            LoginErrorKind.NONE -> Unit
                        }
                    }
                }
            }
        }
    }

    // Decides from the status code and server message which follow-up dialog to show.
    private fun classifyLoginError(code: Int, message: String): LoginErrorKind {
        // Matching is on the lowercased message, and the checks run in order. A 404 or a
        // registration phrase wins over everything. The email-confirmation phrase then yields NONE
        // even with code 403, and only after that does 403 or a subscription phrase give PAYMENT.
        // Example: code 403 with a message containing подтвердите email returns NONE.
        val lower = message.lowercase()
        if (
            code == 404 ||
            lower.contains("не зарегистрирован") ||
            lower.contains("user not found") ||
            lower.contains("account not activated") ||
            lower.contains("not registered")
        ) {
            return LoginErrorKind.REGISTER
        }
        if (lower.contains("подтвердите email")) {
            return LoginErrorKind.NONE
        }
        if (
            code == 403 ||
            lower.contains("подписка не активна") ||
            lower.contains("subscription expired") ||
            lower.contains("no active subscription") ||
            lower.contains("доступ отключён")
        ) {
            return LoginErrorKind.PAYMENT
        }
        return LoginErrorKind.NONE
    }

    private fun showRegisterDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.dialog_register_title)
            .setMessage(R.string.dialog_register_message)
            .setPositiveButton(R.string.dialog_go_to_site) { _, _ ->
                openInBrowser(REGISTER_URL)
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun showPaymentDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.dialog_payment_title)
            .setMessage(R.string.dialog_payment_message)
            .setPositiveButton(R.string.dialog_go_to_site) { _, _ ->
                openInBrowser(PAYMENT_URL)
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun showInlineError(view: TextView, message: String) {
        view.text = message
        view.visibility = View.VISIBLE
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW, normally a browser.
     */
    private fun openInBrowser(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
