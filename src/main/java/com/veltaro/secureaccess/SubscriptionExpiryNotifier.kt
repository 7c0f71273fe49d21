/*
 * Posts one local notification when a subscription has one to seven days left; tapping it opens
 * the account page. checkAndNotify asks SubscriptionGuard whether to warn and how many days
 * remain. It skips a count already warned about for the same end time, then creates the channel
 * and builds the notification. Only after posting does it record what was shown.
 */
package com.veltaro.secureaccess

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Push-уведомление, если подписка заканчивается через N дней (default 7).
 */
object SubscriptionExpiryNotifier {

    private const val CHANNEL_ID = "secure_access_subscription"
    private const val NOTIF_ID = 2403
    private const val PREFS = "secure_access_expiry_notif"
    private const val KEY_LAST_DAYS = "last_warned_days"
    private const val KEY_LAST_EXPIRES = "last_warned_expires"

    const val ACCOUNT_URL = "https://service.example/account"

    fun ensureChannel(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notif_channel_subscription),
                NotificationManager.IMPORTANCE_DEFAULT,
            )
        )
    }

    fun checkAndNotify(context: Context, expiresAt: String?) {
        // A missing or unparseable end time fails isExpiringSoon, so the null branch of
        // daysRemaining below only acts as a guard.
        if (SubscriptionGuard.isExpired(expiresAt) || !SubscriptionGuard.isExpiringSoon(expiresAt, 7)) {
            return
        }
        val days = SubscriptionGuard.daysRemaining(expiresAt) ?: return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Remembers the day count last warned about and the end it was for, so each remaining-day
        // value notifies at most once per period; moving from 7 to 6 or renewing notifies again.
        if (prefs.getInt(KEY_LAST_DAYS, -1) == days && prefs.getString(KEY_LAST_EXPIRES, null) == expiresAt) return

        // The channel is created again on each posting; recreating an existing channel id does not
        // add a second channel.
        ensureChannel(context)
        val openAccount = Intent(Intent.ACTION_VIEW, Uri.parse(ACCOUNT_URL))
        // Request code 0 with UPDATE_CURRENT makes every warning reuse one PendingIntent, and
        // IMMUTABLE stops other apps from filling in its Intent.
        val pending = PendingIntent.getActivity(
            context,
            0,
            openAccount,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val text = context.getString(R.string.expiry_push_text, days)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(context.getString(R.string.expiry_warning_title))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        try {
            // The fixed id makes a newer warning replace the previous one. Prefs are written only
            // after notify returns, so a SecurityException leaves them unchanged and the next call
            // tries again.
            NotificationManagerCompat.from(context).notify(NOTIF_ID, notification)
            prefs.edit().putInt(KEY_LAST_DAYS, days).putString(KEY_LAST_EXPIRES, expiresAt).apply()
        } catch (_: SecurityException) {
        }
    }
}
