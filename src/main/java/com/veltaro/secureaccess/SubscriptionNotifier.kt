/*
 * Passes the account URL, the channel setup and the expiry check straight through to
 * SubscriptionExpiryNotifier under other names.
 */
package com.veltaro.secureaccess

import android.content.Context

/** Обёртка над [SubscriptionExpiryNotifier]. */
object SubscriptionNotifier {

    const val ACCOUNT_URL = SubscriptionExpiryNotifier.ACCOUNT_URL

    fun ensureChannel(context: Context) = SubscriptionExpiryNotifier.ensureChannel(context)

    fun maybeNotify(context: Context, expiresAt: String?) =
        SubscriptionExpiryNotifier.checkAndNotify(context, expiresAt)
}
