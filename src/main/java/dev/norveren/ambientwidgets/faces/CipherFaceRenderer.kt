/*
 * Draws the formatted time large, in bold monospace, with an upper-case short date below it; both
 * are centred horizontally. Text sizes scale with the smaller side of the view. The date follows
 * env.useUTC in choosing UTC or the default time zone.
 */
package dev.norveren.ambientwidgets.faces

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object CipherFaceRenderer : FaceRenderer {

    override fun render(
        canvas: Canvas,
        width: Int,
        height: Int,
        date: Date,
        env: FaceEnvironment,
    ) {
        val pal = env.palette
        canvas.drawColor(pal.background)
        val minDim = minOf(width, height).toFloat()
        val big = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = pal.accent
            textAlign = Paint.Align.CENTER
            textSize = minDim * 0.28f
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        }
        val small = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = pal.faint
            textAlign = Paint.Align.CENTER
            textSize = minDim * 0.08f
            typeface = Typeface.MONOSPACE
        }
        val t = FaceTime.formatTime(date, env)
        // Built for each call with Locale.US, so day and month names stay English whatever the
        // device locale. The zone is set before format is called.
        val dSdf = SimpleDateFormat("EEE d MMM", Locale.US).apply {
            timeZone = if (env.useUTC) TimeZone.getTimeZone("UTC") else TimeZone.getDefault()
        }
        val d = dSdf.format(date)
        val cx = width / 2f
        // drawText takes the baseline as y, so the time's baseline is at 52% of the height and the
        // date's at 68%.
        canvas.drawText(t, cx, height * 0.52f, big)
        canvas.drawText(d.uppercase(Locale.US), cx, height * 0.68f, small)
    }
}
