package com.veltaro.secureaccess.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start, not a test: Robolectric stands in for Android as the app's host. It starts the mobile
 * API stand-in on a free localhost port, points the app's setting at it and launches the manifest's
 * launcher activity as Android's launcher would. With -Demail=... -Dpassword=... it signs in as a
 * user would. It saves the screen as target/screen.png and prints the texts on it.
 * Run: mvn -B test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {

    @Test
    fun start() {
        MobileApiStub().use { api ->
            System.setProperty("secureaccess.api.url", api.url)
            val context = RuntimeEnvironment.getApplication()
            val activity = launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)

            val email = System.getProperty("email")
            if (email != null) {
                activity.findViewById<TextView>(com.veltaro.secureaccess.R.id.inputEmail).text = email
                activity.findViewById<TextView>(com.veltaro.secureaccess.R.id.inputPassword).text =
                    System.getProperty("password", "")
                activity.findViewById<View>(com.veltaro.secureaccess.R.id.btnSignIn).performClick()
                // The sign-in runs off the main thread; the host runs the main looper until it answers.
                val progress = activity.findViewById<View>(com.veltaro.secureaccess.R.id.progress)
                val deadline = System.currentTimeMillis() + 30_000
                do {
                    Thread.sleep(50)
                    shadowOf(Looper.getMainLooper()).idle()
                } while (progress.visibility == View.VISIBLE && System.currentTimeMillis() < deadline)
            }

            val started: Intent? = shadowOf(activity.application).nextStartedActivity
            val screen = if (started?.component != null) launch(started) else activity
            val views = listOfNotNull(screen.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
            println("Screen: ${screen.javaClass.simpleName}" + (started?.takeIf { it.component == null }?.let { " (opened ${it.data})" } ?: ""))
            views.forEach { printTexts(it) }
            save(views, File("target/screen.png"))
        }
    }

    /** Creates, starts and resumes the activity that [intent] names, as Android would. */
    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextInputLayout && !view.hint.isNullOrBlank()) println("  [${view.hint}]")
        if (view is TextView && view.text.isNotBlank()) {
            println("  " + (view.transformationMethod?.getTransformation(view.text, view) ?: view.text))
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    private fun save(views: List<View>, file: File) {
        val root = views.first()
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (view in views) {
            canvas.save()
            canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath}")
    }
}
