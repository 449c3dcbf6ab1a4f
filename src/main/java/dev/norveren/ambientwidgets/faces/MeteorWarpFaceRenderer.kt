/*
 * Draws an animated clock face on an Android Canvas, back to front: a field of outward streaks, a
 * 60-dot minute ring, one large meteor, then a dark pill with the time, warp level and date line
 * over the centre. The hour feeds warpFactor, which sets how many streaks there are, how fast they
 * move and how long their tails are. Each streak's angle, phase, tint and width come from hashing
 * its index, so a streak keeps its direction and colour from frame to frame and only its position
 * moves with time. The object keeps no state between calls, and every Paint is created inside
 * render.
 */
package dev.norveren.ambientwidgets.faces

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import java.util.Calendar
import java.util.Date
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Meteor warp face: streaks fly outward from the centre, their count and speed
 * scaled by the 12-hour warp factor ("warp 8" at 20:00), around a 60-dot minute
 * ring. Reduced motion freezes the streak field at a fixed time.
 */
object MeteorWarpFaceRenderer : FaceRenderer {

    /**
     * Folds a 0–23 hour onto 1–12, with 0 and 12 both giving 12. For example, hour 20 gives 8 and
     * hour 0 gives 12.
     */
    internal fun warpFactor(hour: Int): Int = (hour % 12).let { if (it == 0) 12 else it }

    /**
     * Grows linearly with warp: warp 1 gives 38 streaks, warp 8 gives 122 and warp 12 gives 170.
     */
    internal fun activeStreakCount(hour: Int): Int = 26 + warpFactor(hour) * 12

    override fun render(
        canvas: Canvas,
        width: Int,
        height: Int,
        date: Date,
        env: FaceEnvironment
    ) {
        // The background is cleared before the size guard, so a 0- or 1-pixel canvas still ends up
        // black.
        canvas.drawColor(Color.BLACK)
        if (width <= 1 || height <= 1) return

        val cal = FaceTime.calendar(date, env)
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val minute = cal.get(Calendar.MINUTE)
        val warp = warpFactor(hour)

        val cx = width / 2f
        val cy = height / 2f
        // Half the diagonal is the distance from the centre to a corner. The extra 30 px in
        // maxDist lets streaks travel fully off-screen before they wrap.
        val diag = hypot(width.toFloat(), height.toFloat()) / 2f
        val maxDist = diag + 30f
        val clockR = min(width, height) * 0.44f
        // t is only read on the animated path, because in reduced motion k uses the raw phase.
        val t = if (env.reducedMotion) 1994.0 else date.time / 1000.0

        val blue = Color.rgb(92, 217, 255)
        val cyan = Color.rgb(190, 240, 255)
        val orange = Color.rgb(245, 180, 65)
        val gold = Color.rgb(255, 224, 170)

        val streakPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
        val streakCount = activeStreakCount(hour)
        for (i in 0 until streakCount) {
            val s = i.toDouble()
            val phase = AfterDarkRenderMath.hash(s * 0.61803398875 + 9.1)
            val angle = AfterDarkRenderMath.hash(s * 1.41421356237 + 2.7) * 2 * PI
            val inward = 0.3 + AfterDarkRenderMath.hash(s * 3.17 + 0.4) * 0.7
            val speed = 0.55 + warp * 0.3
            // k is a streak's progress along its ray, and fract wraps it back to the centre. At
            // warp 8, speed is 0.55 + 8 × 0.3 = 2.95.
            val k = if (env.reducedMotion) phase
            else AfterDarkRenderMath.fract(phase + t * 0.035 * speed * inward)

            // The 1.7 exponent makes streaks accelerate outward. At k = 0.5 the head is only about
            // 0.31 × maxDist from the centre.
            val head = k.pow(1.7).toFloat() * maxDist
            // The tail also scales with warp. At warp 8 with inward = 1, the base factor is 0.035
            // + 8 × 0.22 / 12 ≈ 0.18, which is then multiplied by maxDist × (0.45 + k).
            val tailLen = (0.035 + (warp.toDouble() * 0.22 / 12.0) * inward)
                .toFloat() * maxDist * (0.45f + k.toFloat())
            // Tail length is at least 3px and at most 55% of the travel distance.
            val tail = max(0f, head - minOf(0.55f * maxDist, max(3f, tailLen)))
            val tx = cx + cos(angle).toFloat() * tail
            val ty = cy + sin(angle).toFloat() * tail
            val hx = cx + cos(angle).toFloat() * head
            val hy = cy + sin(angle).toFloat() * head

            val tint = if (AfterDarkRenderMath.hash(s * 5.31 + 1.3) < 0.34) gold else cyan
            // Streaks fade in as they leave the centre. Alpha runs from 0.12 near the centre up to
            // a cap of 0.95.
            val alpha = min(0.95, 0.12 + head / maxDist)
            streakPaint.color = tint
            streakPaint.alpha = (alpha * 255).toInt()
            // A random base width is scaled by 0.6 at the centre up to 1.5 at maxDist.
            streakPaint.strokeWidth = (1.0 + AfterDarkRenderMath.hash(s * 8.7) * 2.2)
                .toFloat() * (0.6f + 0.9f * head / maxDist)
            canvas.drawLine(tx, ty, hx, hy, streakPaint)
        }

        // ── Minute ring + single shared radiant ─────────────────────
        val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The radius is clamped to 1.2–2.4 px. With min(width, height) = 1000, clockR is 440 and
        // 440 × 0.006 = 2.64, which clamps to 2.4.
        val minuteDotRadius = min(2.4f, max(1.2f, clockR * 0.006f))
        for (i in 0 until 60) {
            val frac = i / 60.0
            // Subtracting π/2 puts dot 0 at the top. Because canvas y points down, the dots then
            // run clockwise.
            val angle = frac * 2 * PI - PI / 2.0
            val mx = cx + cos(angle).toFloat() * clockR
            val my = cy + sin(angle).toFloat() * clockR
            val isCurrent = i == minute
            val isPast = i < minute
            // Only the current minute is cyan, while past and future dots are blue. Future dots
            // are dimmed by their alpha of 36 instead.
            dotPaint.color = if (isPast || !isCurrent) blue else cyan
            dotPaint.alpha = if (isPast || isCurrent) 235 else 36
            val radius = minuteDotRadius * when {
                isCurrent -> 2.1f
                isPast -> 1.5f
                else -> 1.0f
            }
            canvas.drawCircle(mx, my, radius, dotPaint)
        }

        // A single bright meteor whose direction is derived from the current second.
        val epochSecond = date.time / 1000L
        // The seed changes every epoch second, so the meteor takes a new direction each second.
        val radiantAngle = AfterDarkRenderMath.unit(epochSecond * 7919L + 13L) * 2 * PI
        // Dividing by 0.78 makes the meteor reach full travel 78% of the way through fraction.
        // After that progress is capped at 1.0 and stays there.
        val radiantProgress = if (env.reducedMotion) 0.5
        else min(1.0, AfterDarkRenderMath.fraction(date) / 0.78)

        // Progress of 1.0 falls outside this range, so the meteor is hidden for the rest of the
        // cycle. It is also hidden below 0.02.
        if (radiantProgress in 0.02..0.999999) {
            // Cubic ease-out: progress 0.5 gives 1 − 0.5³ = 0.875 of the travel.
            val ease = 1.0 - (1.0 - radiantProgress).pow(3.0)
            val radiantRadius = (maxDist * ease).toFloat() * 1.02f
            val tailLength = maxDist * 0.34f
            // The tail start is clamped so it never crosses behind the centre.
            val tailInner = max(0f, radiantRadius - tailLength)
            val tx = cx + cos(radiantAngle).toFloat() * radiantRadius
            val ty = cy + sin(radiantAngle).toFloat() * radiantRadius
            val tailStartX = cx + cos(radiantAngle).toFloat() * tailInner
            val tailStartY = cy + sin(radiantAngle).toFloat() * tailInner
            val trail = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                strokeWidth = max(3f, min(width, height) * 0.007f)
                shader = LinearGradient(
                    tailStartX,
                    tailStartY,
                    tx,
                    ty,
                    intArrayOf(
                        Color.TRANSPARENT,
                        orange,
                        Color.WHITE
                    ),
                    floatArrayOf(0f, 0.55f, 1f),
                    Shader.TileMode.CLAMP
                )
            }
            canvas.drawLine(tailStartX, tailStartY, tx, ty, trail)
            val head = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The same expression sets the drawn circle's radius, so both must change together
                // for the gradient to fill the circle.
                val headRadius = max(14f, min(width, height) * 0.035f)
                shader = RadialGradient(
                    tx,
                    ty,
                    headRadius,
                    intArrayOf(
                        Color.WHITE,
                        Color.argb(145, 245, 180, 65),
                        Color.TRANSPARENT
                    ),
                    floatArrayOf(0f, 0.32f, 1f),
                    Shader.TileMode.CLAMP
                )
            }
            canvas.drawCircle(tx, ty, max(14f, min(width, height) * 0.035f), head)
        }

        // ── Center readout ───────────────────────────────────────────
        val diameter = min(width, height).toFloat()
        // These values are half-extents. The pill spans 0.5 × diameter across and 0.26 × diameter
        // tall.
        val pillWidth = diameter * 0.25f
        val pillHeight = diameter * 0.13f
        val pillRect = RectF(
            cx - pillWidth,
            cy - pillHeight,
            cx + pillWidth,
            cy + pillHeight
        )
        val pill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(190, 0, 0, 0)
        }
        canvas.drawRoundRect(pillRect, diameter * 0.025f, diameter * 0.025f, pill)

        val timePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = blue
            textAlign = Paint.Align.CENTER
            typeface = Typeface.MONOSPACE
            textSize = diameter * 0.115f
            isFakeBoldText = true
        }
        // The time is formatted with reducedMotion forced off, whatever the caller's setting.
        canvas.drawText(
            FaceTime.formatTime(date, env.copy(reducedMotion = false)),
            cx,
            cy - diameter * 0.005f,
            timePaint
        )

        // Copying timePaint carries over the centre alignment, monospace typeface and fake bold.
        // Only the colour and size are overridden here.
        val warpPaint = Paint(timePaint).apply {
            color = orange
            textSize = diameter * 0.034f
        }
        canvas.drawText("WARP $warp", cx, cy + diameter * 0.060f, warpPaint)

        val datePaint = Paint(timePaint).apply {
            color = Color.argb(175, 92, 217, 255)
            // The date text never drops below 10 px, even on small canvases.
            textSize = max(10f, diameter * 0.018f)
            isFakeBoldText = false
        }
        canvas.drawText(
            AfterDarkRenderMath.dateLine(date, env),
            cx,
            cy + diameter * 0.105f,
            datePaint
        )
    }
}
