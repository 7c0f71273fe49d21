/*
 * Paints a TextView's text with a horizontal two-colour gradient across its width. The shader is
 * set inside view.post so the width is read after layout, with a floor of one pixel.
 */
package com.veltaro.secureaccess

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.widget.TextView

object BrandStyle {
    fun applyGradient(view: TextView) {
        val c1 = Color.parseColor("#E89B00")
        val c2 = Color.parseColor("#D4A017")
        view.post {
            val w = view.width.toFloat().coerceAtLeast(1f)
            view.paint.shader = LinearGradient(
                0f, 0f, w, 0f,
                intArrayOf(c1, c2),
                null,
                Shader.TileMode.CLAMP
            )
            view.invalidate()
        }
    }
}
