/*
 * Shows HH:MM:SS as six columns of binary dots, one column per decimal digit. The digits come from
 * the calendar supplied by FaceTime. Bit counts, digits and colours are parallel lists indexed by
 * column. Lit bits are drawn as filled circles and unlit bits as faint rings.
 */
package dev.norveren.ambientwidgets.faces

import android.graphics.Canvas
import android.graphics.Paint
import java.util.Calendar
import java.util.Date
import kotlin.math.min

object BinaryFaceRenderer : FaceRenderer {
  override fun render(canvas: Canvas, width: Int, height: Int, date: Date, env: FaceEnvironment) {
    val pal = env.palette
    canvas.drawColor(pal.background)
    val cal = FaceTime.calendar(date, env)
    val hh = cal.get(Calendar.HOUR_OF_DAY)
    val mm = cal.get(Calendar.MINUTE)
    val ss = cal.get(Calendar.SECOND)
    val minDim = min(width, height).toFloat()
    val cx = width / 2f
    val cy = height / 2f
    val colGap = minDim * 0.14f
    val rowGap = minDim * 0.10f
    val dot = minDim * 0.026f
    val digits = listOf(hh / 10, hh % 10, mm / 10, mm % 10, ss / 10, ss % 10)
    // Each column has just enough bits for its largest digit: the hour tens digit (at most 2)
    // needs 2 bits, a tens digit of at most 5 needs 3, and units up to 9 need 4.
    val rows = listOf(2, 4, 3, 4, 3, 4)
    val colors = listOf(pal.accent, pal.accent, pal.text, pal.text, pal.faint, pal.faint)
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeWidth = dot * 0.35f
    }
    for (col in 0 until 6) {
      // Spreads the columns evenly about the centre, from -2.5 gaps for column 0 to +2.5 gaps for
      // column 5.
      val xc = cx + (col - 2.5f) * colGap
      val numRows = rows[col]
      val rowColor = colors[col]
      fill.color = rowColor
      ring.color = rowColor
      for (bit in 0 until numRows) {
        // Bit 0 is the bottom dot, so a digit 5 (binary 101) lights the first and third dots from
        // the bottom.
        val isOn = ((digits[col] shr bit) and 1) == 1
        // Centres each column vertically: with 4 rows, bits 0..3 sit at +1.5, +0.5, -0.5 and -1.5
        // row gaps, and positive means lower on the canvas.
        val yc = cy + ((numRows / 2f - 0.5f) - bit) * rowGap
        if (isOn) {
          canvas.drawCircle(xc, yc, dot, fill)
        } else {
          ring.alpha = 56
          canvas.drawCircle(xc, yc, dot, ring)
          ring.alpha = 255
        }
      }
    }
  }
}
