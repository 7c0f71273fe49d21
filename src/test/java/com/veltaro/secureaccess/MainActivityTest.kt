/*
 * Robolectric tests of the main screen and SubscriptionNotifier. They cover the expiry banner and
 * notification, bringing the tunnel up and down through the consent flow, a shutdown when the
 * server reports an inactive subscription, a config change pushed from the server, and the
 * account, settings, logout and reset buttons. host records the intents sent to
 * WireGuardVpnService and the last config it received. TunnelRuntime is reset before every test,
 * so one test's tunnel state cannot carry over into the next.
 */
package com.veltaro.secureaccess

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val host = ServiceHost()
    private lateinit var store: SessionStore

    @Before
    fun setUp() {
        // A tunnel marked up by an earlier test would otherwise make the new screen start with the
        // switch on.
        TunnelRuntime.markUp(false)
    }

    /**
     * Stores a session paid for the given number of days, then builds and resumes the main screen.
     */
    private fun open(days: Long): Activity {
        store = paidSession(days)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun status(activity: Activity) = activity.findViewById<TextView>(R.id.statusText).text.toString()

    private fun tap(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idleUntil(host) { true }
    }

    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil(host) { true }
    }

    private fun switchOn(activity: Activity) {
        // A null prepare result means VPN permission is already granted, so the tap connects
        // without any dialog. The helper then waits until the status reads as up.
        ShadowVpnService.setPrepareResult(null)
        tap(activity, R.id.switchConnect)
        idleUntil(host) { status(activity) == activity.getString(R.string.status_up) }
    }

    @Test
    fun subscriptionWarnsWithinAWeekAndRenewOpensAccount() {
        val activity = open(3)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        idleUntil { notifications.size() == 1 }
        assertTrue(shadowOf(notifications.allNotifications.single()).contentText.toString().contains("3 дн."))
        val expires = activity.findViewById<TextView>(R.id.expiresText).text.toString()
        assertTrue(expires, expires.startsWith("Подписка действует до") && expires.endsWith("Осталось 3 дн."))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.expiryBanner).visibility)
        assertEquals("Подписка заканчивается через 3 дн.",
            activity.findViewById<TextView>(R.id.expiryWarningText).text.toString())

        tap(activity, R.id.btnRenew)
        assertEquals(SubscriptionNotifier.ACCOUNT_URL, shadowOf(activity).nextStartedActivity.data.toString())
    }

    @Test
    fun inactiveSubscriptionStopsTheTunnel() {
        store = paidSession(30)
        TunnelRuntime.markUp(true)
        api.setPaidUntil(EMAIL, null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { status(activity) == "Подписка не активна" }
        assertEquals(WireGuardVpnService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        assertFalse(TunnelRuntime.isUp())
    }

    @Test
    fun switchAsksConsentThenBringsTheTunnelUpAndDown() {
        val activity = open(30)
        val switch = activity.findViewById<SwitchMaterial>(R.id.switchConnect)
        tap(activity, R.id.switchConnect)
        confirmDialog()
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(consent)
        // Permission is marked as granted before the OK result is delivered, so the connect that
        // follows finds it in place.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        idleUntil(host) { status(activity) == activity.getString(R.string.status_up) }
        assertTrue(switch.isChecked && TunnelRuntime.isUp())
        assertNotNull(shadowOf(host.service!!).lastForegroundNotification)
        assertTrue(host.lastConfig()!!.contains("PersistentKeepalive = 25"))

        tap(activity, R.id.switchConnect)
        idleUntil(host) { !TunnelRuntime.isUp() }
        assertEquals(activity.getString(R.string.status_idle), status(activity))
        assertEquals(WireGuardVpnService.ACTION_STOP, host.intents.last().action)
    }

    @Test
    fun refusedConsentOffersVpnSettings() {
        val activity = open(30)
        tap(activity, R.id.switchConnect)
        confirmDialog()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        confirmDialog()
        assertEquals(android.provider.Settings.ACTION_VPN_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertFalse(TunnelRuntime.isUp())
    }

    @Test
    fun switchStaysOffWhenExpiredOrWithoutConfigAndFailedStatusKeepsState() {
        api.url // the stand-in answers 401 to a token it did not issue
        store = SessionStore(app).apply { accessToken = "not-issued"; configText = "[Peer]"; expiresAt = "2020-01-01T00:00:00Z" }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { status(activity) == activity.getString(R.string.config_load_error) }
        assertEquals("2020-01-01T00:00:00Z", store.expiresAt)

        tap(activity, R.id.switchConnect)
        assertEquals(activity.getString(R.string.status_expired), status(activity))
        store.expiresAt = null
        store.configText = null
        tap(activity, R.id.switchConnect)
        assertEquals(activity.getString(R.string.no_config), status(activity))
        assertFalse(activity.findViewById<SwitchMaterial>(R.id.switchConnect).isChecked)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun configChangedOnServerReplacesStoredOneAndRestartsTunnel() {
        val activity = open(30)
        switchOn(activity)
        val serverConfig = store.configText!!
        store.configText = serverConfig.replace("10.66.0.", "10.67.0.")
        host.intents.clear()

        Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil(host) { store.configText == serverConfig.trim() && host.lastConfig() != null && TunnelRuntime.isUp() }
        assertEquals(listOf(WireGuardVpnService.ACTION_STOP, WireGuardVpnService.ACTION_START), host.intents.map { it.action })
        assertTrue(host.lastConfig()!!.contains("10.66.0."))
    }

    @Test
    fun accountSettingsAndLogout() {
        val activity = open(30)
        tap(activity, R.id.btnAccount)
        assertEquals(SubscriptionNotifier.ACCOUNT_URL, shadowOf(activity).nextStartedActivity.data.toString())
        tap(activity, R.id.btnSettings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        tap(activity, R.id.btnLogout)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
        assertFalse(store.hasSession())
    }

    @Test
    fun longPressOnLogoutResetsLocalSettingsAfterConfirmation() {
        val activity = open(30)
        store.splitExclusions = "203.0.113.7"
        val conf = File(activity.filesDir, "readnow24.conf").apply { writeText("x") }
        activity.findViewById<View>(R.id.btnLogout).performLongClick()
        confirmDialog()
        assertEquals("", store.splitExclusions)
        assertNull(store.accessToken)
        assertFalse(conf.exists())
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun expiryNotificationOncePerDayCountWithinAWeek() {
        val manager = app.getSystemService(NotificationManager::class.java)
        fun notify(expiresAt: Instant): Boolean {
            manager.cancelAll()
            SubscriptionNotifier.maybeNotify(app, expiresAt.toString())
            return shadowOf(manager).size() == 1
        }
        fun inDays(days: Long) = Instant.now().plusSeconds(days * 86_400 - 60)
        val week = inDays(7)
        assertTrue(notify(week))
        assertFalse(notify(week))
        // After renewal the new period's end again has seven days left.
        assertTrue(notify(week.plusSeconds(30)))
        assertTrue(notify(inDays(1)))
        assertFalse(notify(inDays(8)))
        assertFalse(notify(inDays(0)))
    }
}
