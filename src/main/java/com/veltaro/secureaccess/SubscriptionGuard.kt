/*
 * Parses a subscription end timestamp string and derives from it the expiry state, the whole days
 * left and text dated in Moscow time. Every check goes through parseInstant. A null, blank or
 * unparseable value counts as not expired and not expiring, and has no day count.
 */
package com.veltaro.secureaccess

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kotlin.math.ceil

/**
 * Локальные проверки срока подписки (UTC, если зона не указана).
 */
object SubscriptionGuard {

    fun isExpired(expiresAt: String?): Boolean {
        val instant = parseInstant(expiresAt) ?: return false
        return Instant.now().isAfter(instant)
    }

    fun daysRemaining(expiresAt: String?): Int? {
        val instant = parseInstant(expiresAt) ?: return null
        val nowMs = Instant.now().toEpochMilli()
        val endMs = instant.toEpochMilli()
        val diffMs = endMs - nowMs
        if (diffMs <= 0) return 0
        val dayMs = Duration.ofDays(1).toMillis()
        // Rounds up: 25 hours left gives 2 and one millisecond gives 1, so 0 comes back only once
        // the end has passed.
        return ceil(diffMs.toDouble() / dayMs).toInt()
    }

    fun isExpiringSoon(expiresAt: String?, withinDays: Int = 7): Boolean {
        val days = daysRemaining(expiresAt) ?: return false
        // Zero days is excluded, so an ended subscription is never also counted as expiring soon.
        return days in 1..withinDays
    }

    /** Дата в МСК: 07.06.2026 */
    fun formatDateMsk(expiresAt: String?): String {
        val instant = parseInstant(expiresAt) ?: return "—"
        return dateFmt.format(instant)
    }

    /** «Подписка действует до 07.06.2026.\nОсталось 63 дн.» */
    fun formatActiveUntil(expiresAt: String?): String {
        val days = daysRemaining(expiresAt)
        val date = formatDateMsk(expiresAt)
        return when {
            days == null -> "Срок доступа: —"
            days <= 0 -> "Срок доступа истёк"
            else -> "Подписка действует до $date.\nОсталось $days дн."
        }
    }

    /** Дубль [formatActiveUntil]. */
    fun formatDaysLeft(expiresAt: String?): String = formatActiveUntil(expiresAt)

    fun formatForDisplay(expiresAt: String?): String = formatActiveUntil(expiresAt)

    private fun parseInstant(expiresAt: String?): Instant? {
        if (expiresAt.isNullOrBlank()) return null
        return try {
            // "2026-06-07 12:00:00" becomes "2026-06-07T12:00:00Z", so a missing zone is read as
            // UTC, while a trailing Z or an offset is kept as given.
            val normalized = expiresAt.replace(" ", "T").let { iso ->
                when {
                    iso.endsWith("Z") -> iso
                    iso.contains("+") || Regex("[+-]\\d{2}:\\d{2}$").containsMatchIn(iso) -> iso
                    else -> "${iso}Z"
                }
            }
            Instant.parse(normalized)
        } catch (_: DateTimeParseException) {
            null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The zone is required here because an Instant has no calendar fields, so formatting one needs
     * a zone attached.
     */
    private val dateFmt = DateTimeFormatter
        .ofPattern("dd.MM.yyyy")
        .withZone(ZoneId.of("Europe/Moscow"))
}
