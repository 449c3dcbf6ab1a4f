/*
 * Draws three nested progress rings for hours, minutes and seconds, each over a faint full-circle
 * track, with the formatted time in the middle. render turns the calendar fields into fractions of
 * a turn. drawRing draws each fraction as an arc starting at 12 o'clock.
 */
package dev.norveren.ambientwidgets.faces

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import java.util.Calendar
import java.util.Date

object ConcentricFaceRenderer : FaceRenderer {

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
        val h = cal.get(Calendar.HOUR_OF_DAY) % 12
        val m = cal.get(Calendar.MINUTE)
        val s = cal.get(Calendar.SECOND)
        val minDim = minOf(width, height).toFloat()
        val cx = width / 2f
        val cy = height / 2f

        // Radii are fractions of the smaller side. The outer ring at 0.38 plus half its stroke
        // (0.015) stays inside the 0.5 half-width.
        val rHour = 0.38f
        val rMin = 0.28f
        val rSec = 0.18f
        val stroke = minDim * 0.03f

        // Hour progress includes minutes: 9:45 gives (9 + 0.75) / 12 = 0.8125 of a turn. Minute
        // progress includes seconds in the same way, while seconds move in whole steps.
        drawRing(cx, cy, canvas, pal, minDim * rHour, (h + m / 60f) / 12f, pal.accent, stroke)
        drawRing(cx, cy, canvas, pal, minDim * rMin, (m + s / 60f) / 60f, pal.text, minDim * 0.025f)
        drawRing(cx, cy, canvas, pal, minDim * rSec, s / 60f, pal.faint, minDim * 0.02f)

        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = pal.text
            textAlign = Paint.Align.CENTER
            textSize = minDim * 0.11f
        }
        // Moves the baseline down by 0.35 of the text size so the digits sit roughly centred on
        // cy.
        canvas.drawText(FaceTime.formatTime(date, env), cx, cy + tp.textSize * 0.35f, tp)
    }

    private fun drawRing(
        cx: Float,
        cy: Float,
        canvas: Canvas,
        pal: FacePalette,
        radius: Float,
        progress: Float,
        color: Int,
        stroke: Float,
    ) {
        val rect = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
        val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = pal.faint
            // Alpha is set after color because Paint's setColor also replaces the alpha.
            alpha = 50
            style = Paint.Style.STROKE
            strokeWidth = stroke
        }
        canvas.drawArc(rect, 0f, 360f, false, track)
        val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            strokeWidth = stroke
            strokeCap = Paint.Cap.ROUND
        }
        // Starts at -90°, which is 12 o'clock, and a positive sweep runs clockwise on the Android
        // canvas, so progress 0.25 ends at 3 o'clock.
        canvas.drawArc(rect, -90f, 360f * progress, false, arc)
    }
}
