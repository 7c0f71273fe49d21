package com.veltaro.secureaccess.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.KeyPair
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the mobile API (the sign-in and subscription server that ApiClient calls), on the
 * JDK's HTTP server bound to localhost on a free port. Accounts (email=password) come from
 * stubs/accounts.properties; each gets its own WireGuard config with fresh keys. It is the billing side
 * too and answers unpaid for every account: only code among the tests calls [setPaidUntil].
 */
class MobileApiStub(accounts: File = File("stubs/accounts.properties")) : AutoCloseable {

    private class ApiError(val code: Int, detail: String) : Exception(detail)

    private val passwords = Properties().apply { accounts.reader().use { load(it) } }
    private val paidUntil = ConcurrentHashMap<String, Instant>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val configs = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base that the app's setting secureaccess.api.url takes. */
    val url: String get() = "http://localhost:${server.address.port}"

    init {
        handle("/api/mobile/login", "POST") { login(JSONObject(it.requestBody.reader().readText())) }
        handle("/api/mobile/status", "GET") { status(accountOf(it)) }
        handle("/api/mobile/config", "GET") { paidConfig(accountOf(it)) }
        server.start()
    }

    /** Billing: the subscription is paid until [until]; null makes it unpaid again. */
    fun setPaidUntil(email: String, until: Instant?) {
        if (until == null) paidUntil.remove(email) else paidUntil[email] = until
    }

    override fun close() = server.stop(0)

    private fun login(body: JSONObject): JSONObject {
        val email = body.optString("email").trim().lowercase()
        val password = passwords.getProperty(email) ?: throw ApiError(404, "Пользователь не зарегистрирован")
        if (password != body.optString("password")) throw ApiError(401, "Неверный email или пароль")
        val answer = paidConfig(email)
        val token = UUID.randomUUID().toString()
        tokens[token] = email
        return answer.put("access_token", token)
    }

    /** The account's config and paid end; 403 while it is unpaid. */
    private fun paidConfig(email: String): JSONObject {
        if (!isPaid(email)) throw ApiError(403, "Подписка не активна")
        return JSONObject().put("config", configFor(email)).put("expires_at", paidUntil[email].toString())
    }

    private fun status(email: String): JSONObject {
        val paid = isPaid(email)
        return JSONObject()
            .put("subscription_active", paid)
            .put("access_enabled", true)
            .put("is_active", paid)
            .put("expires_at", paidUntil[email]?.toString() ?: JSONObject.NULL)
            .put("config", if (paid) configFor(email) else JSONObject.NULL)
            .put("device_limit", 1)
            .put("message", if (paid) JSONObject.NULL else "Подписка не активна")
    }

    private fun isPaid(email: String) = paidUntil[email]?.isAfter(Instant.now()) == true

    private fun accountOf(exchange: HttpExchange): String {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return token?.let { tokens[it] } ?: throw ApiError(401, "Недействительный токен")
    }

    private fun configFor(email: String): String = configs.getOrPut(email) {
        val client = KeyPair()
        val peer = KeyPair()
        """
        [Interface]
        PrivateKey = ${client.privateKey.toBase64()}
        Address = 10.66.0.${configs.size + 2}/32

        [Peer]
        PublicKey = ${peer.publicKey.toBase64()}
        AllowedIPs = 0.0.0.0/0, ::/0
        Endpoint = localhost:51820
        """.trimIndent() + "\n"
    }

    private fun handle(path: String, method: String, answer: (HttpExchange) -> JSONObject) {
        server.createContext(path) { exchange ->
            val (code, body) = try {
                if (exchange.requestMethod != method) throw ApiError(405, "Method not allowed")
                200 to answer(exchange)
            } catch (e: ApiError) {
                e.code to JSONObject().put("detail", e.message)
            }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }
}
