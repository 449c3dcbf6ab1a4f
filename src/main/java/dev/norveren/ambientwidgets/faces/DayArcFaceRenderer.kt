/*
 * Shows the day as a half circle: a faint track over the top, an accent arc filled in proportion
 * to the elapsed time of day, and a sun dot at the arc's end. The formatted time sits below. The
 * arc and the sun share one fraction of the day, so they always meet.
 */
package dev.norveren.ambientwidgets.faces

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import java.util.Calendar
import java.util.Date
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

object DayArcFaceRenderer : FaceRenderer {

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
        val cal = FaceTime.calendar(date, env)
        // Fraction of the day in [0, 1) at whole-second resolution, so 18:00:00 gives 64800 /
        // 86400 = 0.75.
        val sec = (cal.get(Calendar.HOUR_OF_DAY) * 3600 +
            cal.get(Calendar.MINUTE) * 60 +
            cal.get(Calendar.SECOND)) / 86400.0
        val cx = width / 2f
        // Puts the centre below mid height, so the upper half circle fits in the view and the time
        // text sits under it.
        val cy = height * 0.62f
        val r = minDim * 0.38f
        val rect = RectF(cx - r, cy - r, cx + r, cy + r)
        val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = pal.faint
            alpha = 80
            style = Paint.Style.STROKE
            strokeWidth = minDim * 0.03f
        }
        // 180° is the left point, and a clockwise 180° sweep passes over the top to the right
        // point.
        canvas.drawArc(rect, 180f, 180f, false, track)
        val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = pal.accent
            style = Paint.Style.STROKE
            strokeWidth = minDim * 0.03f
            strokeCap = Paint.Cap.ROUND
        }
        canvas.drawArc(rect, 180f, (180 * sec).toFloat(), false, arc)
        // Uses the same mapping as the arc: at 0.75 of the day the angle is 1.75π, so cos is
        // positive and sin negative, and the sun sits upper right.
        val sunAng = PI + (sec * PI)
        val sx = cx + (r * cos(sunAng)).toFloat()
        val sy = cy + (r * sin(sunAng)).toFloat()
        val sun = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = pal.accent }
        canvas.drawCircle(sx, sy, minDim * 0.035f, sun)
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = pal.text
            textAlign = Paint.Align.CENTER
            textSize = minDim * 0.12f
        }
        canvas.drawText(FaceTime.formatTime(date, env), cx, cy + minDim * 0.18f, tp)
    }
}
