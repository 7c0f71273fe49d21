/*
 * Robolectric tests of the settings screen. One saves and applies split-tunnel exclusions while a
 * tunnel is up. It checks the restart sequence and that the AllowedIPs line leaves out the
 * excluded addresses. The others send the support log through a chooser with a FileProvider link,
 * and show a toast when no log file can be written.
 */
package com.veltaro.secureaccess

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * Created lazily, so each test can set up the session or files before the screen first starts.
     */
    private val activity by lazy { Robolectric.buildActivity(SettingsActivity::class.java).setup().get() }

    private fun tap(id: Int) {
        activity.findViewById<View>(id).performClick()
        idleUntil { true }
    }

    @Test
    fun applyingExclusionsRestartsTunnelWithoutThem() {
        TunnelRuntime.markUp(false)
        val store = paidSession(30)
        val host = ServiceHost()
        ShadowVpnService.setPrepareResult(null)
        thread { ConnectionController(app).connect(store.configText!!) }
        idleUntil(host) { TunnelRuntime.isUp() }

        activity.findViewById<TextView>(R.id.inputExclusions).text = "203.0.113.7, 198.51.100.1"
        tap(R.id.btnSaveSettings)
        assertEquals(listOf("203.0.113.7", "198.51.100.1"), store.splitExclusionList())
        tap(R.id.btnApplySplit)
        idleUntil(host) { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.settings_applied) }

        assertEquals(listOf(WireGuardVpnService.ACTION_START, WireGuardVpnService.ACTION_STOP, WireGuardVpnService.ACTION_START),
            host.intents.map { it.action })
        assertTrue(TunnelRuntime.isUp())
        val allowed = host.lastConfig()!!.lines().single { it.startsWith("AllowedIPs") }
        assertTrue(allowed, allowed.contains("198.51.100.0/32, 198.51.100.2/31") && allowed.endsWith("::/0"))
        assertTrue(allowed, allowed.contains("203.0.113.6/32, 203.0.113.8/29"))
        assertFalse(allowed, allowed.contains("0.0.0.0/0"))
    }

    @Test
    fun sendLogSharesTheLogFileThroughFileProvider() {
        tap(R.id.btnSendLog)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(arrayOf("support@service.example").toList(), send.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.veltaro.secureaccess.fileprovider/logs/app.log", uri.toString())
        val log = app.contentResolver.openInputStream(uri)!!.reader().readText()
        assertTrue(log, log.contains("I/SettingsActivity: user requested send log to support"))
    }

    @Test
    fun sendLogWithNoLogSaysSo() {
        // The log's folder is taken by a plain file, so no log can be written.
        File(app.filesDir, "logs").writeText("")
        // With no writable log, the tap ends in the logs_not_found toast.
        tap(R.id.btnSendLog)
        assertEquals(activity.getString(R.string.logs_not_found), ShadowToast.getTextOfLatestToast())
    }
}
