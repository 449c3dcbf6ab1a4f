/*
 * Draws a turning globe as an 18 by 12 grid of glyphs clipped to a disc, then the formatted time
 * near the bottom. Each cell gets a shade from a latitude and longitude band pattern. That shade
 * picks both the glyph and its alpha. Longitude moves with the clock, so the pattern makes one
 * full turn every two minutes.
 */
package dev.norveren.ambientwidgets.faces

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import java.util.Date
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

object AsciiGlobeFaceRenderer : FaceRenderer {

    /**
     * Ordered from sparse to dense, so a low shade picks an early glyph and a high shade picks a
     * later one.
     */
    private val GLYPHS = charArrayOf('·', ':', '+', '*', '#', '@')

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
        val cx = width / 2f
        val cy = height / 2f
        val r = minDim * 0.40f
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = pal.accent
            textAlign = Paint.Align.CENTER
            textSize = minDim * 0.045f
            typeface = Typeface.MONOSPACE
        }
        // Runs from 0 to just under 1 over each 120 s of epoch time, and adds one full turn of
        // longitude per cycle.
        val t = (date.time % 120_000L) / 120_000.0
        val cols = 18
        val rows = 12
        for (j in 0 until rows) {
            for (i in 0 until cols) {
                val u = (i + 0.5f) / cols * 2f - 1f
                val v = (j + 0.5f) / rows * 2f - 1f
                // u and v lie in -1..1 at the cell centres, and cells outside the unit disc are
                // skipped.
                if (sqrt(u * u + v * v) > 1f) continue
                val lon = u * PI + t * 2 * PI
                val lat = v * PI / 2
                val band = sin(lat * 3) + cos(lon * 4)
                val shade = band * 0.5 + 0.5
                // band spans -2..2, so shade spans -0.5..1.5 and the index must be clamped. Shade
                // 1.2 gives 6, clamped to 5. Shade -0.3 gives -1.5, truncated to -1 and clamped to
                // 0.
                val glyphIndex = (shade * (GLYPHS.size - 1)).toInt().coerceIn(0, GLYPHS.size - 1)
                val ch = GLYPHS[glyphIndex]
                // Shade -0.5 gives alpha 30; shade 1.5 gives 310, which is capped at 255.
                p.alpha = (100 + 140 * shade).toInt().coerceAtMost(255)
                canvas.drawText(
                    ch.toString(),
                    cx + u * r,
                    cy + v * r + p.textSize * 0.35f,
                    p,
                )
            }
        }
        val pt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = pal.text
            textAlign = Paint.Align.CENTER
            textSize = minDim * 0.12f
        }
        canvas.drawText(FaceTime.formatTime(date, env), cx, height * 0.9f, pt)
    }
}
