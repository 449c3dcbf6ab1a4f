/*
 * Draws a field of 48 star dots and the formatted time. The stars come from a linear congruential
 * generator seeded from day of year and year. The field therefore stays the same through a
 * calendar day and changes when the day changes in the zone FaceTime uses.
 */
package dev.norveren.ambientwidgets.faces

import android.graphics.Canvas
import android.graphics.Paint
import java.util.Calendar
import java.util.Date

object CosmicFaceRenderer : FaceRenderer {

    override fun render(
        canvas: Canvas,
        width: Int,
        height: Int,
        date: Date,
        env: FaceEnvironment,
    ) {
        val pal = env.palette
        canvas.drawColor(pal.background)
        val cal = FaceTime.calendar(date, env)
        var state = cal.get(Calendar.DAY_OF_YEAR) * 9973L + cal.get(Calendar.YEAR)

        fun rnd(): Float {
            // Masking to 31 bits keeps state non-negative, so each value falls in 0..1. Four draws
            // are made per star in a fixed order (x, y, brightness, size); reordering them would
            // move every star.
            state = (state * 1103515245 + 12345) and 0x7FFFFFFFL
            return (state / 0x7FFFFFFF.toFloat())
        }

        val starPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        for (i in 0 until 48) {
            val x = rnd() * width
            val y = rnd() * height
            val bright = rnd()
            val size = 1.5f + rnd() * 2.5f
            // Brightness above 0.7 switches to the accent colour. Alpha, set after color because
            // setColor replaces it, ranges from 90 to 240.
            starPaint.color = if (bright > 0.7f) pal.accent else pal.text
            starPaint.alpha = (90 + bright * 150).toInt()
            canvas.drawCircle(x, y, size, starPaint)
        }

        val minDim = minOf(width, height).toFloat()
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = pal.text
            textAlign = Paint.Align.CENTER
            textSize = minDim * 0.18f
        }
        canvas.drawText(FaceTime.formatTime(date, env), width / 2f, height * 0.55f, tp)
    }
}
