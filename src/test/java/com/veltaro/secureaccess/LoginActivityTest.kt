/*
 * Robolectric tests of the login screen: an inline error for empty input, a sign-in that stores a
 * session and opens the main screen, and error dialogs that lead to the register or payment pages.
 * A last test covers skipping the form when a paid session is already stored and showing it again
 * once that session has expired. Server answers are prepared through the api object before
 * sign-in.
 */
package com.veltaro.secureaccess

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * Created lazily, so each test can prepare the session and the server before the activity
     * first starts.
     */
    private val activity by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup().get() }
    private val errorText by lazy { activity.findViewById<TextView>(R.id.errorText) }

    /**
     * Fills the form, taps sign in, and waits until the progress view is hidden again, which marks
     * the request as finished.
     */
    private fun signIn(email: String, password: String) {
        api.url // starts the stand-in and points the app at it
        activity.findViewById<TextView>(R.id.inputEmail).text = email
        activity.findViewById<TextView>(R.id.inputPassword).text = password
        activity.findViewById<View>(R.id.btnSignIn).performClick()
        idleUntil { activity.findViewById<View>(R.id.progress).visibility == View.GONE }
    }

    /**
     * nextStartedActivity takes the intent off Robolectric's queue, so each call sees the next
     * started activity, or null if there is none.
     */
    private fun openedUrl() = shadowOf(activity).nextStartedActivity?.data?.toString()

    /** Taps the positive button of the dialog showing, checks its message, returns the page it opens. */
    private fun goToSiteFrom(message: Int): String? {
        // Expects the latest dialog to be an AlertDialog that is showing with the given message.
        // Its positive button should then start a page.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { true }
        return openedUrl()
    }

    @Test
    fun emptyEmailShowsInlineError() {
        assertEquals(View.GONE, errorText.visibility)
        activity.findViewById<View>(R.id.btnSignIn).performClick()
        assertEquals(View.VISIBLE, errorText.visibility)
        assertEquals("Укажите email и пароль", errorText.text.toString())
    }

    @Test
    fun signInStoresSessionAndOpensMainScreen() {
        api.setPaidUntil(EMAIL, java.time.Instant.now().plusSeconds(86_400 * 30))
        signIn(EMAIL, "wrong")
        assertEquals("Неверный email или пароль", errorText.text.toString())
        assertNull(ShadowDialog.getLatestDialog())

        signIn(" $EMAIL ", PASSWORD)
        val store = SessionStore(activity)
        assertTrue(store.hasSession())
        assertTrue(store.configText!!.contains("[Peer]"))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun signInErrorsOpenRegisterOrPaymentOnSite() {
        signIn("nobody@example.com", "x")
        assertEquals("https://portal.example/register", goToSiteFrom(R.string.dialog_register_message))
        signIn("second@example.com", "another-pass")
        assertEquals("Подписка не активна", errorText.text.toString())
        assertEquals("https://portal.example/payment", goToSiteFrom(R.string.dialog_payment_message))

        activity.findViewById<View>(R.id.btnRegister).performClick()
        assertEquals("https://portal.example/register", openedUrl())
        activity.findViewById<View>(R.id.btnGoAccount).performClick()
        assertEquals("https://portal.example/payment", openedUrl())
    }

    @Test
    fun storedSessionSkipsTheFormUntilItExpires() {
        val store = paidSession(30)
        val skipped = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(skipped.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(skipped).nextStartedActivity.component?.className)

        store.expiresAt = "2020-01-01T00:00:00Z"
        assertFalse(activity.isFinishing)
        assertFalse(store.hasSession())
        assertNull(store.expiresAt)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnSignIn).visibility)
    }
}
