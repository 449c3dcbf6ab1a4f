package dev.norveren.ambientwidgets.faces

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import java.util.Date
import kotlin.math.PI
import kotlin.math.cos

/**
 * Moon track face: a half-lit moon on the waxing or waning side, with the
 * illuminated percentage and the time beneath it.
 */
object MoonTrackFaceRenderer : FaceRenderer {

    /**
     * Returns the moon-phase position in the range 0.0–1.0 for the date,
     * measured from a reference new moon over a mean synodic month.
     *
     * Returns 0.0 at new moon, 0.25 first quarter, 0.5 full, 0.75 last quarter,
     * 1.0 → wraps back to 0.0.
     */
    fun moonPhaseFraction(date: Date): Double {
        // Julian Day of the date
        val jd = date.time / 86_400_000.0 + 2_440_587.5
        // Phases are measured from this Julian Day.
        val nmEpochJd = 2_451_550.1      // approximate first new moon after J2000
        val synodicMonth = 29.530588853
        // Kotlin's % keeps the sign of the dividend, so dates before the epoch give a negative raw
        // value.
        val raw = (jd - nmEpochJd) % synodicMonth
        // Adding a month and taking % again maps raw into [0, synodicMonth), so the result lies in
        // [0, 1).
        return (raw % synodicMonth + synodicMonth) % synodicMonth / synodicMonth
    }

    /**
     * Returns the illuminated fraction 0.0–1.0 (0 = new/dark, 1 = full bright).
     * Derived from [moonPhaseFraction] via the standard cosine formula.
     */
    fun illumination(fraction: Double): Double =
        (1.0 - cos(fraction * 2.0 * PI)) / 2.0

    override fun render(
        canvas: Canvas,
        width: Int,
        height: Int,
        date: Date,
        env: FaceEnvironment
    ) {
        val palette = env.palette
        canvas.drawColor(palette.background)

        val diameter = minOf(width, height).toFloat()
        val centerX = width / 2f
        // Placing the centre at 46% of the height leaves room below the moon for the two text
        // lines.
        val centerY = height * 0.46f

        val moonRadius = diameter * 0.28f
        val phaseFraction = moonPhaseFraction(date)
        val illum = illumination(phaseFraction)  // 0..1

        // ── Glow ghost behind the moon ──────────────────────────────
        val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = palette.accent
            alpha = 40
        }
        canvas.drawCircle(centerX, centerY, moonRadius * 1.25f, glowPaint)

        // ── Full moon disc (background of inactive side) ────────────
        val discPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = palette.faint
            alpha = 60
        }
        canvas.drawCircle(centerX, centerY, moonRadius, discPaint)

        // ── Lunar surface (bright side) ──────────────────────────────
        // The bright side is drawn as a half disc on the waxing or waning side.
        val surfacePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = palette.text
        }

        val rect = RectF(
            centerX - moonRadius,
            centerY - moonRadius,
            centerX + moonRadius,
            centerY + moonRadius
        )

        // save/restore limits the half-disc clip to the surface draw only.
        canvas.save()
        // Clip to the bright half depending on wax or wane
        if (phaseFraction < 0.5) {
            // Waxing: bright on the right half
            canvas.clipRect(centerX, centerY - moonRadius, centerX + moonRadius, centerY + moonRadius)
        } else {
            // Waning: bright on the left half
            canvas.clipRect(centerX - moonRadius, centerY - moonRadius, centerX, centerY + moonRadius)
        }
        // The lit area is always exactly half the disc. Only its side follows the phase, and the
        // label carries the actual illumination.
        canvas.drawOval(rect, surfacePaint)
        canvas.restore()

        // ── Phase % label ────────────────────────────────────────────
        val pct = (illum * 100).toInt()
        val phasePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = palette.accent
            textAlign = Paint.Align.CENTER
            textSize = diameter * 0.08f
        }
        // toInt truncates, so 99.6% shows as 99%.
        canvas.drawText("$pct% lit", centerX, centerY + moonRadius + diameter * 0.12f, phasePaint)

        // ── Time ─────────────────────────────────────────────────────
        val timePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = palette.text
            textAlign = Paint.Align.CENTER
            textSize = diameter * 0.10f
        }
        // The unchanged environment is passed here, reducedMotion included.
        val formatted = FaceTime.formatTime(date, env)
        canvas.drawText(formatted, centerX, centerY + moonRadius + diameter * 0.22f, timePaint)
    }
}
