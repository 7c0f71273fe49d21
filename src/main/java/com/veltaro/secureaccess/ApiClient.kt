/*
 * Talks to a mobile JSON API over one shared OkHttp client. login posts credentials and returns a
 * bearer token with a config string and an expiry. status and refreshConfig then send that token
 * in an Authorization header. Each call is synchronous: it blocks the caller until the response
 * arrives and closes the response through use. Server failures come back as Err outcomes carrying
 * the HTTP code and a message from parseDetail, or as null in the nullable helpers, while network
 * errors thrown by execute propagate to the caller.
 */
package com.veltaro.secureaccess

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Mobile JSON API.
 * GET  /api/mobile/status — статус подписки, conf, срок
 * GET  /api/mobile/config — рефреш conf с Bearer-токеном
 * POST /api/mobile/login  — email/пароль -> Bearer-токен + conf
 */
object ApiClient {

    /** Base of the API; the system property secureaccess.api.url points it elsewhere (the stand-in in stubs/). */
    private val BASE_URL get() = System.getProperty("secureaccess.api.url", "https://mobile-api.example")
    /**
     * The URLs are getters, so the base property is read on every request and a runtime change to
     * it affects later calls.
     */
    private val STATUS_URL get() = "$BASE_URL/api/mobile/status"
    private val CONFIG_URL get() = "$BASE_URL/api/mobile/config"
    private val LOGIN_URL get() = "$BASE_URL/api/mobile/login"
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * A single client serves all calls; a connect over 20 seconds or a read gap over 30 seconds
     * fails the call with an exception rather than an Err.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Err carries the HTTP status code and either the server's detail text or a fixed fallback
     * message.
     */
    sealed class StatusOutcome {
        data class Ok(val result: StatusResult) : StatusOutcome()
        data class Err(val code: Int, val message: String) : StatusOutcome()
    }

    sealed class LoginOutcome {
        data class Ok(val result: LoginResult) : LoginOutcome()
        data class Err(val code: Int, val message: String) : LoginOutcome()
    }

    data class LoginResult(
        val accessToken: String,
        val config: String,
        val expiresAt: String,
    )

    data class StatusResult(
        val subscriptionActive: Boolean,
        val accessEnabled: Boolean,
        val isActive: Boolean,
        val expiresAt: String?,
        val config: String?,
        val deviceLimit: Int,
        val message: String?,
    )

    /** Укорочённая модель статуса подписки. */
    data class SubscriptionStatus(
        val isActive: Boolean,
        val expiresAt: String?,
        val message: String? = null,
        val full: StatusResult? = null,
    )

    data class ConfigResponse(
        val config: String,
        val expiresAt: String?,
    )

    fun status(accessToken: String): StatusOutcome {
        val request = Request.Builder()
            .url(STATUS_URL)
            .get()
            .header("Authorization", "Bearer $accessToken")
            .build()
        http.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // Non-2xx responses return here and never reach the JSON parsing below.
            if (!response.isSuccessful) {
                return StatusOutcome.Err(
                    response.code,
                    parseDetail(body).ifBlank { "Ошибка статуса" },
                )
            }
            // A successful body that is not a JSON object makes the constructor throw, and that
            // exception escapes this method.
            val json = JSONObject(body)
            val sub = json.optBoolean("subscription_active", false)
            val access = json.optBoolean("access_enabled", false)
            // An explicit is_active wins; otherwise both flags must be true, e.g.
            // subscription_active true and access_enabled false with no is_active gives false.
            val isActive = if (json.has("is_active")) {
                json.optBoolean("is_active", false)
            } else {
                sub && access
            }
            // Blank values and the literal text null are both treated as absent.
            val expiresAt = json.optString("expires_at", null)
                ?.takeIf { it.isNotBlank() && it != "null" }
            val config = json.optString("config", null)
                ?.takeIf { it.isNotBlank() && it != "null" }
            // Missing booleans default to false and a missing device_limit defaults to 1.
            return StatusOutcome.Ok(
                StatusResult(
                    subscriptionActive = sub,
                    accessEnabled = access,
                    isActive = isActive,
                    expiresAt = expiresAt,
                    config = config,
                    deviceLimit = json.optInt("device_limit", 1),
                    message = json.optString("message", null)
                        ?.takeIf { it.isNotBlank() && it != "null" },
                ),
            )
        }
    }

    /**
     * Reduces the outcome to the shorter model while keeping the full result; any Err, whatever
     * its code, becomes null.
     */
    fun getSubscriptionStatus(token: String): SubscriptionStatus? =
        when (val o = status(token)) {
            is StatusOutcome.Ok -> SubscriptionStatus(
                isActive = o.result.isActive,
                expiresAt = o.result.expiresAt,
                message = o.result.message,
                full = o.result,
            )
            is StatusOutcome.Err -> null
        }

    /** GET config с Bearer-токеном; null при ошибке ответа или пустом conf. */
    fun refreshConfig(token: String): ConfigResponse? {
        val request = Request.Builder()
            .url(CONFIG_URL)
            .get()
            .header("Authorization", "Bearer $token")
            .build()
        http.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) return null
            val json = JSONObject(body)
            // The config is trimmed, so a value of only whitespace counts as empty and yields
            // null.
            val conf = json.optString("config", "").trim()
            if (conf.isEmpty()) return null
            val expiresAt = json.optString("expires_at", null)
                ?.takeIf { it.isNotBlank() && it != "null" }
            return ConfigResponse(conf, expiresAt)
        }
    }

    fun login(email: String, password: String): LoginOutcome {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .toString()
        val request = Request.Builder()
            .url(LOGIN_URL)
            .post(body.toRequestBody(jsonMedia))
            .header("Content-Type", "application/json")
            .build()
        http.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // On failure the raw body goes through parseDetail; an empty body gives a blank detail
            // and therefore the fixed fallback message.
            if (!response.isSuccessful) {
                return LoginOutcome.Err(
                    response.code,
                    parseDetail(raw).ifBlank { "Ошибка входа" },
                )
            }
            // getString throws JSONException if access_token, config or expires_at is missing, so
            // a success response without all three fields throws instead of returning Err.
            val json = JSONObject(raw)
            return LoginOutcome.Ok(
                LoginResult(
                    accessToken = json.getString("access_token"),
                    config = json.getString("config"),
                    expiresAt = json.getString("expires_at"),
                ),
            )
        }
    }

    /**
     * Returns the detail field when it is a string; when detail has another type, is absent, or
     * the body is not a JSON object, it returns the whole raw body, e.g. {"detail":[1]} comes back
     * unchanged.
     */
    private fun parseDetail(raw: String): String {
        return try {
            val json = JSONObject(raw)
            when (val detail = json.opt("detail")) {
                is String -> detail
                else -> raw
            }
        } catch (e: Throwable) {
            // Catching Throwable keeps parse errors from escaping, so callers always get text
            // back.
            raw
        }
    }
}
