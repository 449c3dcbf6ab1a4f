package dev.norveren.ambientwidgets.faces

import android.graphics.Canvas
import android.graphics.Paint
import java.util.Calendar
import java.util.Date
import kotlin.math.min

object SpokenFaceRenderer : FaceRenderer {
  private val hourWords = listOf(
    "twelve", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven",
  )
  // Indexed by the minute rounded down to five, divided by five, up to the half hour.
  private val minuteWords = listOf("", "five", "ten", "quarter", "twenty", "twenty-five", "half")

  /**
   * The time as it is said, minutes rounded down to five: 9:07 gives "five past nine", 9:40
   * "twenty to ten" and 00:55 "five to one". The wordclock face lights the same words.
   */
  fun phrase(hour: Int, minute: Int): String {
    val five = minute / 5
    return when {
      five == 0 -> "${hourWords[hour % 12]} o'clock"
      five <= 6 -> "${minuteWords[five]} past ${hourWords[hour % 12]}"
      else -> "${minuteWords[12 - five]} to ${hourWords[(hour + 1) % 12]}"
    }
  }

  override fun render(canvas: Canvas, width: Int, height: Int, date: Date, env: FaceEnvironment) {
    val pal = env.palette
    canvas.drawColor(pal.background)
    val cal = FaceTime.calendar(date, env)
    val minDim = min(width, height).toFloat()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = pal.text
      textAlign = Paint.Align.CENTER
      textSize = minDim * 0.16f
    }
    // Words go on one line until the next would pass 90% of the width.
    val lines = mutableListOf<String>()
    for (word in phrase(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)).split(' ')) {
      val joined = lines.lastOrNull()?.let { "$it $word" }
      if (joined != null && paint.measureText(joined) <= width * 0.9f) lines[lines.size - 1] = joined else lines += word
    }
    val lineHeight = paint.textSize * 1.2f
    // The block of lines is centred on mid-height; each baseline sits a third of the text size
    // below its line's centre.
    val top = height / 2f - lineHeight * lines.size / 2f
    lines.forEachIndexed { i, line ->
      canvas.drawText(line, width / 2f, top + lineHeight * (i + 0.5f) + paint.textSize / 3f, paint)
    }
  }
}
