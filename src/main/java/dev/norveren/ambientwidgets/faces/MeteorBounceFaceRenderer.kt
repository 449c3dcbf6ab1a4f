/*
 * Draws a black face on which a meteor crosses the canvas once per minute along a path chosen by
 * hashing the epoch minute, then adds a tick rail, four corner obelisks, glows and a centred time
 * plate. `render` builds the minute's path with `trajectory`, samples it twice through `position`
 * for a head and a 0.22 s tail, and hands shared colours and the `unit` size to the drawing
 * helpers. The target corner is hashed from `cycle + 1` both in `trajectory` and for the obelisks,
 * so the lit obelisk is the corner where the path's final point lands.
 */
package dev.norveren.ambientwidgets.faces

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

import java.util.Calendar
import java.util.Date

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Moves a meteor through each minute along a path whose coordinates "fold"
 * off the four walls. It starts at one corner and ends at the corner the
 * next minute starts from.
 */
object MeteorBounceFaceRenderer : FaceRenderer {
    /**
     * Length of the closing stretch of each minute during which the target obelisk fades in.
     */
    private const val obeliskWarmupSeconds = 8.0

    // One point per second: each step crosses a whole grid line on one axis
    // while drifting on the other, and the last step lands on the parity of
    // the target corner.
    internal fun trajectory(minute: Long): DoubleArray {
        // Corner indices use bit 0 for x and bit 1 for y; the target is hashed from the next
        // minute, which is that minute's source, so consecutive minutes join.
        val source = (AfterDarkRenderMath.mix64(minute) and 3L).toInt()
        val target = (AfterDarkRenderMath.mix64(minute + 1L) and 3L).toInt()
        val random = Generator(AfterDarkRenderMath.mix64(minute * 7_919L + 17L))
        var x = (source and 1).toDouble()
        var y = ((source shr 1) and 1).toDouble()
        var dx = if (random.next() < 0.5) -1.0 else 1.0
        var dy = if (random.next() < 0.5) -1.0 else 1.0
        var moveX = random.next() < 0.5
        // 61 points (seconds 0 to 60) stored as interleaved x, y pairs in unfolded coordinates.
        val p = DoubleArray(122)
        p[0] = x
        p[1] = y
        for (i in 1..60) {
            val finalBlend = i == 60
            if (finalBlend) {
                // On the last step both axes move, each to a line whose parity matches the target
                // bit, so the final point has the target's parity on both axes.
                x = nextLine(x, dx, target and 1)
                y = nextLine(y, dy, (target shr 1) and 1)
            } else if (moveX) {
                x = nextLine(x, dx)
                val d = drift(y, dy, random.next())
                y = d.first
                dy = d.second
            } else {
                y = nextLine(y, dy)
                val d = drift(x, dx, random.next())
                x = d.first
                dx = d.second
            }
            p[i * 2] = x
            p[i * 2 + 1] = y
            // A 78% chance per step to swap which axis crosses a line; there is no draw after the
            // last step.
            if (i < 60 && random.next() < 0.78) moveX = !moveX
        }
        return p
    }

    /**
     * Re-derives the corner from the parities of the final point with the same bit layout; by the
     * parity step in `trajectory` it equals the hashed target, that is, the next minute's source.
     */
    internal fun endpointCorner(minute: Long): Int {
        val p = trajectory(minute)
        return ((p[120].toInt() % 2 + 2) % 2) + 2 * ((p[121].toInt() % 2 + 2) % 2)
    }

    /**
     * On a line (fraction under 1e-6), steps one whole unit; otherwise snaps to the nearest line
     * ahead. Examples: 2.4 with +1 gives 3, 2.4 with -1 gives 2, 3.0 with -1 gives 2.
     */
    private fun nextLine(value: Double, direction: Double): Double =
        if (abs(value - floor(value)) < 1e-6) value + direction
        else if (direction > 0) ceil(value) else floor(value)

    private fun nextLine(value: Double, direction: Double, parity: Int): Double {
        val line = nextLine(value, direction)
        // A line with the wrong parity is skipped by one more unit. For example, 1.0 with +1 and
        // parity 1 reaches 2, which is even, and returns 3.
        return if (((line.toInt() % 2) + 2) % 2 == parity) line else line + direction
    }

    /**
     * Moves the non-crossing axis by 0.30 to 0.72 units, kept at least 0.15 short of the next
     * line. Returns the new value and the possibly reversed direction.
     */
    private fun drift(value: Double, direction: Double, sample: Double): Pair<Double, Double> {
        var f = value - floor(value)
        if (f < 0) f += 1
        var d = direction
        // Room to the next line in direction `d` (a full unit when on a line), minus the 0.15
        // margin.
        var available = when {
            f < 1e-6 -> 1.0; d > 0 -> 1 - f; else -> f
        } - 0.15
        // With under 0.22 of usable room, the direction flips. Since the room was then under 0.37,
        // the other side has more than 0.63. Example: 2.8 heading +1 has room 0.2, flips to -1
        // with room 0.8 and `available` 0.65, and sample 0.5 moves it by 0.51 to 2.29.
        if (available < 0.22) {
            d = -d
            f = when { f < 1e-6 -> 1.0; d > 0 -> 1 - f; else -> f }
            available = f - 0.15
        }
        return Pair(value + min(available, 0.30 + sample * 0.42) * d, d)
    }

    /**
     * Linearly interpolates between the points of the current whole second. Clamping below 60
     * keeps index `s * 2 + 3` within the 122-element array. The result goes through `fold` and is
     * scaled to pixels.
     */
    private fun position(p: DoubleArray, elapsed: Double, w: Int, h: Int): Pair<Float, Float> {
        val seconds = elapsed.coerceIn(0.0, 59.999999)
        val s = kotlin.math.min(59, floor(seconds).toInt())
        val blend = seconds - s
        val x = p[s * 2] + (p[s * 2 + 2] - p[s * 2]) * blend
        val y = p[s * 2 + 1] + (p[s * 2 + 3] - p[s * 2 + 1]) * blend
        return Pair((AfterDarkRenderMath.fold(x) * w).toFloat(), (AfterDarkRenderMath.fold(y) * h).toFloat())
    }

    override fun render(canvas: Canvas, width: Int, height: Int, date: Date, env: FaceEnvironment) {
        canvas.drawColor(Color.BLACK)
        // Degenerate sizes get only the black fill.
        if (width <= 1 || height <= 1) return

        val calendar = FaceTime.calendar(date, env)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val second = calendar.get(Calendar.SECOND)
        val sub = AfterDarkRenderMath.fraction(date)
        // Whole minutes since the epoch; this keys the path, so it changes exactly at each minute
        // boundary.
        val cycle = date.time / 60_000L
        val p = trajectory(cycle)

        // Reduced motion holds the meteor near the end of its path.
        val elapsed = if (env.reducedMotion) 59.55 else second + sub
        val head = position(p, elapsed, width, height)
        val tail = position(p, max(0.0, elapsed - 0.22), width, height)
        // Hue steps 30° per hour on a 12-hour cycle, so hours 1 and 13 share a hue.
        val angleHue = 30f * (hour % 12)
        val hourColor = Color.HSVToColor(floatArrayOf(angleHue, 0.96f, 1f))
        val cyan = Color.rgb(92, 217, 255)
        val wash = Color.rgb(191, 239, 255)
        val unit = min(width, height).toFloat()

        drawObelisks(
            canvas, width, height, angleHue,
            (AfterDarkRenderMath.mix64(cycle + 1L) and 3L).toInt(), 60.0 - (second.toDouble() + sub), env.reducedMotion,
        )
        drawRail(canvas, width, height, second, cyan)

        if (!env.reducedMotion) {
            // For the first 0.42 s of each second after zero, a small glow fades from 0.65 opacity
            // at the path point for that whole second.
            if (second > 0 && sub < 0.42) {
                val b = position(p, second.toDouble(), width, height)
                drawGlow(canvas, b.first, b.second, unit * 0.055f, hourColor, ((1 - sub / 0.42) * 0.65).toFloat())
            }
            // At the start of a minute, a large glow fades over 0.95 s at the head, which is near
            // the starting corner.
            if (second == 0 && sub < 0.95) {
                drawGlow(canvas, head.first, head.second, unit * 0.45f, hourColor, ((1 - sub / 0.95) * 0.72).toFloat())
            }
        }

        // Draw the trail only while head and tail are close together.
        if (hypot((head.first - tail.first).toDouble(), (head.second - tail.second).toDouble()) < max(width, height) * 0.45) {
            // The gradient runs from transparent at the tail through the hour colour to white at
            // the head, giving a fading streak.
            val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                strokeWidth = unit * 0.008f
                shader = LinearGradient(
                    tail.first, tail.second, head.first, head.second,
                    intArrayOf(Color.TRANSPARENT, hourColor, Color.WHITE), floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP,
                )
            }
            canvas.drawLine(tail.first, tail.second, head.first, head.second, stroke)
        }
        drawGlow(canvas, head.first, head.second, unit * 0.035f, hourColor, 0.95f)
        canvas.drawCircle(head.first, head.second, unit * 0.006f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })

        drawDigitalPlate(canvas, width, height, date, env, cyan, wash, unit)
    }

    private fun drawDigitalPlate(
        canvas: Canvas,
        width: Int,
        height: Int,
        date: Date,
        environment: FaceEnvironment,
        cyan: Int,
        wash: Int,
        unit: Float,
    ) {
        // The plate is 0.44 `unit` wide and 0.19 `unit` tall, centred on the canvas.
        val cx = width / 2f
        val cy = height / 2f
        val pad = unit * 0.22f
        val topInset = unit * 0.095f
        val plate = RectF(cx - pad, cy - topInset, cx + pad, cy + topInset)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(205, 3, 7, 12)
            style = Paint.Style.FILL
        }
        canvas.drawRoundRect(plate, unit * 0.025f, unit * 0.025f, fill)
        canvas.drawRoundRect(plate, unit * 0.025f, unit * 0.025f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(46, 92, 217, 255)
            style = Paint.Style.STROKE
            strokeWidth = 1f
        })
        val time = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = wash
            textAlign = Paint.Align.CENTER
            typeface = Typeface.MONOSPACE
            textSize = unit * 0.105f
            isFakeBoldText = true
        }
        // The time is formatted from a copy of the environment with `reducedMotion` cleared. The
        // 0.22 × text size baseline offset drops the text so it sits roughly centred vertically on
        // the plate.
        canvas.drawText(FaceTime.formatTime(date, environment.copy(reducedMotion = false)), cx, cy + time.textSize * 0.22f, time)
        // Copies the time paint so alignment and typeface carry over, then overrides colour, size
        // and boldness.
        val meta = Paint(time).apply {
            color = Color.argb(150, Color.red(cyan), Color.green(cyan), Color.blue(cyan))
            textSize = max(10f, unit * 0.018f)
            isFakeBoldText = false
        }
        canvas.drawText(AfterDarkRenderMath.dateLine(date, environment), cx, cy + unit * 0.065f, meta)
    }

    /**
     * Sixty ticks over 72% of the width, capped at 620 px and centred. For width 1000 the span is
     * 620, the spacing about 10.3 px and the left edge 190. Tick `s` is lit when `s <= seconds`,
     * so at second 0 none are lit.
     */
    private fun drawRail(canvas: Canvas, width: Int, height: Int, seconds: Int, color: Int) {
        val span = width * 0.72f
        val small = min(span, 620f)
        val spacing = small / 60f
        val left = (width - small) / 2f
        val y = height - max(28f, min(width, height) * 0.035f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        for (s in 1..60) {
            val on = s <= seconds
            paint.color = color
            paint.alpha = if (on) 230 else 34
            val h = if (on) 11f else 7f
            val x = (s - 0.5f) * spacing + left
            val halfWidth = max(2f, spacing * 0.28f) / 2f
            canvas.drawRect(x - halfWidth, y - h / 2f, x + halfWidth, y + h / 2f, paint)
        }

    }

    private fun drawObelisks(canvas: Canvas, width: Int, height: Int, hue: Float, target: Int, remaining: Double, reduced: Boolean) {
        // Obelisk length is 8.5% of the smaller side, clamped to 34 to 60 px; a 500 px side gives
        // 42.5.
        val size = min(60f, max(34f, min(width, height) * 0.085f))
        val lit = Color.HSVToColor(floatArrayOf(hue, 0.90f, 0.95f))
        for (c in 0..3) {
            val x0 = if (c and 1 == 1) width.toFloat() else 0f
            val y0 = if (c and 2 == 2) height.toFloat() else 0f
            // The axis points diagonally inward from corner `c` (bit 0 for the right edge, bit 1
            // for the bottom), and the side vector is perpendicular to it.
            val ax = if (c and 1 == 1) -0.7071f else 0.7071f
            val ay = if (c and 2 == 2) -0.7071f else 0.7071f
            val bx = -ay
            val by = ax
            fun p(length: Float, width: Float) = obeliskPoint(x0, ax, bx, y0, ay, by, length, width)
            val tip = size
            val bodyLength = size * 0.70f
            // The outline starts 5 px from the corner at half-width 0.15 × size, narrows to 0.075
            // at 70% of the length and meets at the tip.
            val path = Path().apply {
                moveTo(p(5f, -size * 0.15f).first, p(5f, -size * 0.15f).second)
                lineTo(p(5f, size * 0.15f).first, p(5f, size * 0.15f).second)
                lineTo(p(bodyLength, size * 0.075f).first, p(bodyLength, size * 0.075f).second)
                lineTo(p(tip, 0f).first, p(tip, 0f).second)
                lineTo(p(bodyLength, -size * 0.075f).first, p(bodyLength, -size * 0.075f).second)
                close()
            }
            // Brightness ramps linearly from 0 with 8 s left to 1 at the minute end. With 2 s left
            // it is 0.75, giving a fill alpha of 195.
            val illumination = if (c == target && remaining <= obeliskWarmupSeconds && !reduced) {
                ((obeliskWarmupSeconds - remaining) / obeliskWarmupSeconds).toFloat()
            } else 0f
            canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (illumination > 0f) lit else Color.rgb(24, 37, 58)
                alpha = if (illumination > 0f) (90 + 140 * illumination).toInt() else 240
                style = Paint.Style.FILL
            })
            canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (illumination > 0f) lit else Color.rgb(140, 190, 235)
                alpha = if (illumination > 0f) (120 + 120 * illumination).toInt() else 122
                style = Paint.Style.STROKE
                strokeWidth = 1.5f
            })
        }
    }

    /**
     * Maps (length, width) in the corner's rotated frame to canvas coordinates.
     */
    private fun obeliskPoint(
        originX: Float,
        axisX: Float,
        sideX: Float,
        originY: Float,
        axisY: Float,
        sideY: Float,
        length: Float,
        width: Float,
    ) = Pair(
        originX + axisX * length + sideX * width,
        originY + axisY * length + sideY * width,
    )

    /**
     * The radial fill goes from white at the centre, through the given colour at 36% of the radius
     * at lower alpha, to transparent at the edge.
     */
    private fun drawGlow(canvas: Canvas, x: Float, y: Float, radius: Float, color: Int, opacity: Float) {
        canvas.drawCircle(x, y, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                x, y, radius,
                intArrayOf(Color.argb((255 * opacity).toInt(), 255, 255, 255), Color.argb((120 * opacity).toInt(), Color.red(color), Color.green(color), Color.blue(color)), Color.TRANSPARENT),
                floatArrayOf(0f, 0.36f, 1f), Shader.TileMode.CLAMP,
            )
        })
    }

    private class Generator(private var state: Long) {
        /**
         * Each call advances the state by a fixed increment and hashes it; the top 53 bits divided
         * by the constant give a value in [0, 1).
         */
        fun next(): Double {
            state += -7_046_029_254_386_353_131L
            return (AfterDarkRenderMath.mix64(state) ushr 11) / 9_007_199_254_740_992.0
        }
    }
}
