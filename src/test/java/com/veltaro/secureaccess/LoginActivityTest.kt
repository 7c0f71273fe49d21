package com.veltaro.secureaccess

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Test
    fun emptyEmailShowsInlineError() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val errorText = activity.findViewById<TextView>(R.id.errorText)
        assertEquals(View.GONE, errorText.visibility)

        activity.findViewById<View>(R.id.btnSignIn).performClick()

        assertEquals(View.VISIBLE, errorText.visibility)
        assertEquals("Укажите email и пароль", errorText.text.toString())
    }
}
