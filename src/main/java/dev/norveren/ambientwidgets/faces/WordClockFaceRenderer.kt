package dev.norveren.ambientwidgets.faces

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import java.util.Calendar
import java.util.Date
import kotlin.math.min

object WordClockFaceRenderer : FaceRenderer {
  // Words in capitals, filler in small letters (drawn as capitals too). In reading order: IT IS, the
  // minute words, PAST and TO, the twelve hours and O'CLOCK.
  private val rows = listOf(
    "ITzISxHALFq",
    "QUARTERwTEN",
    "TWENTYmFIVE",
    "PASTbcdeyTO",
    "ONEkTWOrSIX",
    "THREEvFOURj",
    "FIVEuSEVENh",
    "EIGHTgNINEp",
    "TENsELEVENc",
    "TWELVEdmrua",
    "bzqvxOCLOCK",
  )
  private val letters = rows.joinToString("")
  private val columns = rows[0].length

  /**
   * The grid positions of "IT IS" and the words of the spoken phrase. Each word is looked for
   * backwards from the one after it, so the hour is found among the hours and a minute word
   * (the FIVE of "five past five") above PAST and TO.
   */
  private fun litLetters(phrase: String): Set<Int> {
    val lit = mutableSetOf<Int>()
    var before = letters.length
    for (word in ("it is " + phrase).split(' ', '-').reversed()) {
      val letterWord = word.filter(Char::isLetter).uppercase()
      before = letters.lastIndexOf(letterWord, before - letterWord.length)
      lit += before until before + letterWord.length
    }
    return lit
  }

  override fun render(canvas: Canvas, width: Int, height: Int, date: Date, env: FaceEnvironment) {
    val pal = env.palette
    canvas.drawColor(pal.background)
    val cal = FaceTime.calendar(date, env)
    val lit = litLetters(SpokenFaceRenderer.phrase(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)))
    // Square cells sized to fit the smaller side, the grid centred on the face.
    val cell = min(width / columns.toFloat(), height / rows.size.toFloat()) * 0.92f
    val left = (width - cell * columns) / 2f
    val top = (height - cell * rows.size) / 2f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      textAlign = Paint.Align.CENTER
      textSize = cell * 0.62f
      typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
    }
    letters.forEachIndexed { i, letter ->
      paint.color = if (i in lit) pal.text else pal.faint
      val x = left + (i % columns + 0.5f) * cell
      val y = top + (i / columns + 0.5f) * cell + paint.textSize / 3f
      canvas.drawText(letter.uppercaseChar().toString(), x, y, paint)
    }
  }
}
