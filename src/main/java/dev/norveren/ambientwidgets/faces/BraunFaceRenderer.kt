/*
 * Draws an analogue dial: a rim, 60 ticks, hour, minute and second hands, and a centre pin.
 * handAngles turns calendar time into clockwise radians measured from 12 o'clock. drawHand
 * subtracts a quarter turn to map those onto canvas angles, where 0 points right. The phosphor
 * palette is replaced by braunWhite, and any other palette is used as given.
 */
package dev.norveren.ambientwidgets.faces

import android.graphics.Canvas
import android.graphics.Paint
import java.util.Calendar
import java.util.Date
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

object BraunFaceRenderer : FaceRenderer {
  /**
   * Builds its own FaceEnvironment with only useUTC set, so other environment settings never
   * affect the angles. With smooth off at 3:30:00, the hour hand is at (3 + 0.5) / 12 = 0.2917 of
   * a turn (105°), the minute hand at half a turn and the second hand at 0.
   */
  fun handAngles(date: Date, useUTC: Boolean, smooth: Boolean): Triple<Double, Double, Double> {
    val env = FaceEnvironment(useUTC = useUTC)
    val cal = FaceTime.calendar(date, env)
    var ms = 0.0
    if (smooth) {
      // Kotlin's % keeps the sign of the dividend, so dates before the epoch need the added 1 to
      // keep the fraction in [0, 1).
      ms = (date.time / 1000.0) % 1.0
      if (ms < 0) ms += 1.0
    }
    val s = cal.get(Calendar.SECOND) + ms
    val m = cal.get(Calendar.MINUTE)
    val h = cal.get(Calendar.HOUR_OF_DAY) % 12
    val hourAngle = ((h + (m + s / 60.0) / 60.0) / 12.0) * (2 * PI)
    val minuteAngle = ((m + s / 60.0) / 60.0) * (2 * PI)
    val secondAngle = (s / 60.0) * (2 * PI)
    return Triple(hourAngle, minuteAngle, secondAngle)
  }

  override fun render(canvas: Canvas, width: Int, height: Int, date: Date, env: FaceEnvironment) {
    val face = if (env.palette.id == FacePalette.phosphor.id) {
      FacePalette.braunWhite
    } else {
      env.palette
    }
    canvas.drawColor(face.background)
    val cx = width / 2f
    val cy = height / 2f
    val r = min(width, height) * 0.42f
    val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = face.text
      style = Paint.Style.STROKE
      strokeWidth = r * 0.018f
    }
    canvas.drawCircle(cx, cy, r, rim)
    val tick = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = face.text
      strokeCap = Paint.Cap.ROUND
    }
    for (i in 0 until 60) {
      // Subtracting π/2 puts tick 0 at the top. Every fifth tick starts further in (0.82r instead
      // of 0.90r) and is thicker.
      val a = (i / 60.0) * 2 * PI - PI / 2
      val inner = if (i % 5 == 0) r * 0.82f else r * 0.90f
      tick.strokeWidth = if (i % 5 == 0) r * 0.03f else r * 0.012f
      canvas.drawLine(
        cx + (inner * cos(a)).toFloat(),
        cy + (inner * sin(a)).toFloat(),
        cx + (cos(a) * r * 0.96f).toFloat(),
        cy + (sin(a) * r * 0.96f).toFloat(),
        tick,
      )
    }
    // When reducedMotion is set, smoothing is off, so the second hand steps once per second
    // instead of sweeping.
    val (hoursA, minutesA, secondsA) = handAngles(date, env.useUTC, !env.reducedMotion)
    drawHand(canvas, cx, cy, hoursA, r * 0.55f, r * 0.045f, face.text)
    drawHand(canvas, cx, cy, minutesA, r * 0.75f, r * 0.030f, face.text)
    drawHand(canvas, cx, cy, secondsA, r * 0.82f, r * 0.015f, face.accent)
    val pin = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = face.accent }
    canvas.drawCircle(cx, cy, r * 0.04f, pin)
  }

  private fun drawHand(
    canvas: Canvas,
    cx: Float,
    cy: Float,
    angle: Double,
    len: Float,
    width: Float,
    color: Int,
  ) {
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      this.color = color
      strokeWidth = width
      strokeCap = Paint.Cap.ROUND
    }
    // Turns an angle measured from 12 o'clock into a canvas angle measured from 3 o'clock, with y
    // pointing down, so the hand rotates clockwise.
    val ang = angle - PI / 2
    canvas.drawLine(
      cx,
      cy,
      cx + (len * cos(ang)).toFloat(),
      cy + (len * sin(ang)).toFloat(),
      p,
    )
  }
}
