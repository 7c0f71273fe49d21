package com.veltaro.secureaccess

import android.content.Intent
import android.os.Looper
import com.veltaro.secureaccess.stubs.MobileApiStub
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant

const val EMAIL = "user@example.com"
const val PASSWORD = "secret-pass"

/** The API stand-in, one per test JVM, with the app's setting pointing at it. */
val api: MobileApiStub by lazy {
    MobileApiStub().also { System.setProperty("secureaccess.api.url", it.url) }
}

val app get() = RuntimeEnvironment.getApplication()

/** Pays [EMAIL] for [days] (tests alone do that) and stores the session the app gets at sign-in. */
fun paidSession(days: Long): SessionStore {
    api.setPaidUntil(EMAIL, Instant.now().plus(Duration.ofDays(days)).minusSeconds(60))
    val login = (ApiClient.login(EMAIL, PASSWORD) as ApiClient.LoginOutcome.Ok).result
    return SessionStore(app).apply {
        accessToken = login.accessToken
        configText = login.config
        expiresAt = login.expiresAt
    }
}

/**
 * The host's part that Robolectric leaves out: creates WireGuardVpnService when the app starts it and
 * hands it every intent sent to it.
 */
class ServiceHost {
    val intents = mutableListOf<Intent>()
    var service: WireGuardVpnService? = null

    fun deliver() {
        // A service that stopped itself is destroyed; the next start creates a new one.
        service?.takeIf { shadowOf(it).isStoppedBySelf }?.let { it.onDestroy(); service = null }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            intents += intent
            val running = service ?: Robolectric.buildService(WireGuardVpnService::class.java, intent)
                .create().get().also { service = it }
            running.onStartCommand(intent, 0, intents.size)
        }
    }

    fun lastConfig(): String? =
        intents.lastOrNull { it.action == WireGuardVpnService.ACTION_START }?.getStringExtra(WireGuardVpnService.EXTRA_CONFIG)
}

/** Runs the main looper (and the host) until [done] holds, as the app's threads answer. */
fun idleUntil(host: ServiceHost? = null, timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        host?.deliver()
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out")
        Thread.sleep(20)
    }
}
