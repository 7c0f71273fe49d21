/*
 * Checks the rules beneath the screens. It covers the CIDR lists that split tunneling computes,
 * the rewriting of AllowedIPs and PersistentKeepalive in WireGuard configs, and how expiry dates
 * are parsed, counted and formatted. ApiClient's reading of status answers is tested against a
 * local HttpServer. A last test checks that WireGuardVpnService reports a blank or broken config
 * as an error. The server's code and body fields are set by answer() before each request, and the
 * API URL property is restored after every test.
 */
package com.veltaro.secureaccess

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    private fun ip(text: String) = InetAddress.getByName(text) as Inet4Address
    private fun ipToLong(text: String) = ip(text).address.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }

    @Test
    fun splitTunnelCidrsCoverEverythingButTheExcludedAddresses() {
        val excluded = listOf("0.0.0.0", "10.0.0.1", "255.255.255.255")
        val cidrs = SplitTunnel.allowedCidrsExcluding(excluded.map(::ip))
        // Each "base/prefix" becomes a pair of start and size, with size 2^(32 − prefix): a /32
        // gives 1 and a /31 gives 2.
        val blocks = cidrs.map { it.split("/").let { (base, prefix) -> ipToLong(base) to (1L shl (32 - prefix.toInt())) } }
        assertEquals((1L shl 32) - excluded.size, blocks.sumOf { it.second })
        for (address in excluded.map(::ipToLong)) {
            assertFalse(blocks.any { (base, size) -> address in base until base + size })
        }
        assertEquals("0.0.0.1/32", cidrs.first())
        assertEquals("255.255.255.254/32", cidrs.last())
    }

    @Test
    fun splitTunnelRewritesAllowedIpsOnlyInsidePeers() {
        val config = "[Interface]\r\nAllowedIPs = keep\r\n[Peer]\r\nAllowedIPs = 0.0.0.0/0\r\n[Peer]\r\nAllowedIPs = 1.2.3.4/32\r\n"
        val applied = SplitTunnel.applyToConfig(config, listOf("https://10.0.0.1/path"))
        val lines = applied.lines()
        assertEquals("AllowedIPs = keep", lines[1])
        assertTrue(lines[3].startsWith("AllowedIPs = 0.0.0.0/5, 8.0.0.0/7, 10.0.0.0/32, 10.0.0.2/31,"))
        assertEquals(lines[3], lines[5])
        assertFalse(applied.contains("\r"))

        assertEquals("[Peer]\nAllowedIPs = 0.0.0.0/0, ::/0\nPublicKey = k\n",
            SplitTunnel.applyToConfig("[Peer]\nPublicKey = k", listOf("bad host")))
        assertEquals("[Interface]\nPrivateKey = x\n", SplitTunnel.applyToConfig("[Interface]\nPrivateKey = x\n\n", emptyList()))
    }

    @Test
    fun keepaliveIsSetTo25() {
        assertEquals("[Interface]\n[Peer]\nPersistentKeepalive = 25\n[Peer]\nPersistentKeepalive = 25\n",
            ConnectionController.normalizeKeepalive("[Interface]\r\n[Peer]\r\n  persistentkeepalive = 10\r\n[Peer]\r\nPersistentKeepalive=5\r\n\r\n"))
        assertEquals("[Peer]\nPersistentKeepalive = 25\nPublicKey = k\n[Peer]\n",
            ConnectionController.normalizeKeepalive("[Peer]\nPublicKey = k\n[Peer]"))
        assertEquals("[Interface]\nPrivateKey = x\n", ConnectionController.normalizeKeepalive("[Interface]\nPrivateKey = x"))
    }

    @Test
    fun subscriptionDatesWithAndWithoutZone() {
        val inTwoHours = Instant.now().plusSeconds(7200).toString().removeSuffix("Z")
        assertFalse(SubscriptionGuard.isExpired(inTwoHours))
        assertTrue(SubscriptionGuard.isExpired("$inTwoHours+05:00"))
        assertTrue(SubscriptionGuard.isExpired("2020-01-01 00:00:00"))
        assertFalse(SubscriptionGuard.isExpired("not a date"))
        assertNull(SubscriptionGuard.daysRemaining(null))

        fun after(hours: Long) = Instant.now().plusSeconds(hours * 3600 - 60).toString()
        assertEquals(1, SubscriptionGuard.daysRemaining(after(1)))
        assertEquals(2, SubscriptionGuard.daysRemaining(after(25)))
        assertEquals(0, SubscriptionGuard.daysRemaining(after(-1)))
        assertTrue(SubscriptionGuard.isExpiringSoon(after(7 * 24)))
        assertFalse(SubscriptionGuard.isExpiringSoon(after(7 * 24 + 2)))
        assertFalse(SubscriptionGuard.isExpiringSoon(after(-1)))

        assertEquals("Срок доступа: —", SubscriptionGuard.formatActiveUntil(null))
        assertEquals("Срок доступа истёк", SubscriptionGuard.formatActiveUntil(after(-1)))
        // A 22:00 UTC instant is shown on the next calendar day, 07.06.2099.
        assertTrue(SubscriptionGuard.formatActiveUntil("2099-06-06T22:00:00Z").startsWith("Подписка действует до 07.06.2099."))
    }

    private var code = 200
    private var body = ""
    /**
     * Port 0 lets the system pick a free loopback port. On each request the handler reads the
     * current code and body, and a response length of −1 tells HttpServer that no body follows.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @After
    fun stopServer() {
        server.stop(0)
        // Points the API URL back to api.url, so later tests no longer reach this stopped server.
        System.setProperty("secureaccess.api.url", api.url)
    }

    /**
     * Sets the API URL property to the local server and stores the response to give, then calls
     * ApiClient.status with a token.
     */
    private fun answer(code: Int, body: String): ApiClient.StatusOutcome {
        System.setProperty("secureaccess.api.url", "http://localhost:${server.address.port}")
        this.code = code
        this.body = body
        return ApiClient.status("token")
    }

    private fun statusOf(body: String) = (answer(200, body) as ApiClient.StatusOutcome.Ok).result

    @Test
    fun apiClientReadsAnswers() {
        assertFalse(statusOf("""{"subscription_active": true, "access_enabled": false}""").isActive)
        val explicit = statusOf("""{"subscription_active": false, "is_active": true, "expires_at": null, "config": "null", "message": ""}""")
        assertTrue(explicit.isActive)
        assertNull(explicit.expiresAt ?: explicit.config ?: explicit.message)
        assertEquals(1, explicit.deviceLimit)

        assertEquals(ApiClient.StatusOutcome.Err(401, "Токен истёк"), answer(401, """{"detail": "Токен истёк"}"""))
        assertEquals(ApiClient.StatusOutcome.Err(422, """{"detail": [1]}"""), answer(422, """{"detail": [1]}"""))
        assertEquals(ApiClient.StatusOutcome.Err(502, "<html>Bad gateway</html>"), answer(502, "<html>Bad gateway</html>"))
        assertEquals(ApiClient.StatusOutcome.Err(500, "Ошибка статуса"), answer(500, ""))
        assertNull(ApiClient.getSubscriptionStatus("token"))
        answer(200, """{"config": "  "}""")
        assertNull(ApiClient.refreshConfig("token"))
    }

    @Test
    fun vpnServiceReportsBlankOrBrokenConfigAsError() {
        TunnelRuntime.markUp(false)
        val service = Robolectric.buildService(WireGuardVpnService::class.java).create().get()
        assertFalse(service.startTunnel("  "))
        assertEquals("Пустой конфиг", WireGuardVpnService.lastError)

        var ok: Boolean? = null
        thread { ok = WireGuardVpnService.startAndWait(app, "[Interface]\nPrivateKey = broken\n") }
        idleUntil(ServiceHost()) { ok != null }
        assertFalse(ok!!)
        assertFalse(TunnelRuntime.isUp())
        assertNotNull(WireGuardVpnService.lastError)
        val result = shadowOf(app).broadcastIntents.last { it.action == WireGuardVpnService.ACTION_STATE_CHANGED }
        assertFalse(result.getBooleanExtra(WireGuardVpnService.EXTRA_UP, true))
        assertEquals(WireGuardVpnService.lastError, result.getStringExtra(WireGuardVpnService.EXTRA_ERROR))
    }
}
