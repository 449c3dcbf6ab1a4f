package dev.norveren.ambientwidgets.faces

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import java.util.Calendar
import java.util.Date
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min

/** An illustrative tide, not a prediction: a cosine with the mean semidiurnal period. */
object TideFaceRenderer : FaceRenderer {
  /** 12 h 25 min, the mean semidiurnal tidal period. */
  private const val PERIOD_MINUTES = 12 * 60 + 25.0

  /** The illustrative level from -1 (low) to 1 (high) at a minute of the face's day; high at midnight. */
  private fun level(minuteOfDay: Double): Double = cos(2 * PI * minuteOfDay / PERIOD_MINUTES)

  override fun render(canvas: Canvas, width: Int, height: Int, date: Date, env: FaceEnvironment) {
    val pal = env.palette
    canvas.drawColor(pal.background)
    val cal = FaceTime.calendar(date, env)
    val minDim = min(width, height).toFloat()
    // The day runs across 90% of the width; the curve swings a fifth of the height about 45%.
    val left = width * 0.05f
    val span = width * 0.9f
    val mid = height * 0.45f
    val amp = height * 0.2f
    fun x(minuteOfDay: Double) = left + (span * minuteOfDay / 1440).toFloat()
    fun y(minuteOfDay: Double) = mid - (amp * level(minuteOfDay)).toFloat()
    val curve = Path().apply {
      moveTo(x(0.0), y(0.0))
      for (step in 1..96) lineTo(x(step * 15.0), y(step * 15.0))
    }
    canvas.drawPath(curve, Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = pal.faint
      style = Paint.Style.STROKE
      strokeWidth = minDim * 0.02f
    })
    val now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND) / 60.0
    canvas.drawCircle(x(now), y(now), minDim * 0.04f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = pal.accent })
    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = pal.text
      textAlign = Paint.Align.CENTER
      textSize = minDim * 0.14f
    }
    canvas.drawText(FaceTime.formatTime(date, env), width / 2f, height * 0.84f, text)
    text.apply {
      color = pal.faint
      textSize = minDim * 0.07f
    }
    canvas.drawText("Illustrative", width / 2f, height * 0.95f, text)
  }
}
