/*
 * Paints a space scene in which a convoy of escort ships flies around an amber flagship over a
 * line of 60 minute buoys, with drifting dust, asteroids, a plasma bolt and a text readout on top.
 * The only entry point is render, which reads hour, minute and second from the calendar, picks one
 * of twelve formations by hour, and sizes everything from a single unit derived from that
 * formation's extent. The helpers draw back to front, so their call order sets the layering. With
 * reduced motion on, time and wake become constants, so every frame is the same.
 */
package dev.norveren.ambientwidgets.faces

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import java.util.Calendar
import java.util.Date
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

object SpaceRageConvoyFaceRenderer : FaceRenderer {
    /**
     * Display names that share an index with formations; formationIndex picks the entry in both
     * lists.
     */
    private val names = listOf("WEDGE", "COLUMN", "LINE ABREAST", "V", "ECHELON", "DIAMOND",
        "TRAIL", "BOX", "ARROW", "PAIR", "STAGGER", "SWARM")

    // x,y offsets of the escorts from the flagship in ship units; negative x is astern
    private val formations = listOf(
        doubleArrayOf(-1.0,-1.0,-1.0,1.0,-2.0,-2.0,-2.0,2.0,-3.0,-3.0,-3.0,3.0,-2.1,0.0,-3.2,0.0),
        doubleArrayOf(-.75,0.0,-1.5,.16,-2.25,-.16,-3.0,.16,-3.75,-.16,-4.5,.16,-5.25,-.16,-6.0,0.0),
        doubleArrayOf(0.0,-1.1,0.0,1.1,0.0,-2.2,0.0,2.2,0.0,-3.3,0.0,3.3,0.0,-4.4,0.0,4.4),
        doubleArrayOf(-.9,-1.5,-.9,1.5,-1.8,-3.0,-1.8,3.0,-2.7,-4.5,-2.7,4.5,-1.3,0.0,-3.5,0.0),
        doubleArrayOf(-.6,-.5,-1.2,-1.0,-1.8,-1.5,-2.4,-2.0,-3.0,-2.5,-3.6,-3.0,-4.2,-3.5,-4.8,-4.0),
        doubleArrayOf(-1.0,-1.0,-1.0,1.0,-2.0,-2.0,-2.0,2.0,-3.0,-1.0,-3.0,1.0,-4.0,0.0,-2.0,0.0),
        doubleArrayOf(-.7,.45,-1.4,-.5,-2.1,.6,-2.8,-.7,-3.5,.8,-4.2,-.9,-4.9,1.0,-5.6,-.9),
        doubleArrayOf(-1.0,-1.5,-1.0,-.5,-1.0,.5,-1.0,1.5,-2.4,-1.5,-2.4,-.5,-2.4,.5,-2.4,1.5),
        doubleArrayOf(-.8,-1.2,-.8,1.2,-1.6,-2.4,-1.6,2.4,-2.4,-3.6,-2.4,3.6,-1.2,0.0,-3.2,0.0),
        doubleArrayOf(-1.0,-.7,-1.0,.7,-2.3,-.7,-2.3,.7,-3.6,-.7,-3.6,.7,-4.9,-.7,-4.9,.7),
        doubleArrayOf(-.9,-.9,-1.6,.9,-2.5,-1.8,-3.2,1.8,-4.1,-2.7,-4.8,2.7,-5.7,-3.6,-6.4,3.6),
        doubleArrayOf(-1.0,-1.4,-1.3,1.2,-2.2,-2.4,-2.5,.4,-3.2,2.5,-3.9,-1.6,-4.5,1.0,-5.1,-2.9))

    /**
     * The double modulo keeps the result in 0..11 even for negative input: hour 13 gives 1 and
     * hour -1 gives ((-1 % 12) + 12) % 12 = 11.
     */
    internal fun formationIndex(hour: Int): Int = ((hour % 12) + 12) % 12

    override fun render(canvas: Canvas, width: Int, height: Int, date: Date, env: FaceEnvironment) {
        // Degenerate sizes draw nothing, not even the background.
        if (width <= 1 || height <= 1) return
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), Paint().apply {
            shader = LinearGradient(0f, 0f, 0f, height.toFloat(), intArrayOf(Color.rgb(6, 13, 26), Color.rgb(3,
                6, 14), Color.BLACK), null, Shader.TileMode.CLAMP)
        })
        val calendar = FaceTime.calendar(date, env)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        val second = calendar.get(Calendar.SECOND)
        val formation = formationIndex(hour)
        val pattern = formations[formation]
        // Seconds since the epoch drive every sine wobble and scroll; a constant here freezes
        // them.
        val time = if (env.reducedMotion) 2.86 else date.time / 1000.0
        // Wake feeds both the buoy scroll within the current second and the plasma bolt's
        // progress.
        val wake = if (env.reducedMotion) 0.38 else AfterDarkRenderMath.fraction(date)
        val cyan = Color.rgb(92, 217, 255)
        val amber = Color.rgb(245, 180, 65)
        drawDust(canvas, width, height, time, cyan)
        drawAsteroids(canvas, width, height, time, env.reducedMotion)

        // Lead is the furthest escort astern and span is the widest lateral offset after the same
        // .66 squash used when placing ships. Both start at 1 so a small formation still reserves
        // room; WEDGE gives lead 3.2 and span 3.0 × .66 = 1.98.
        var lead = 1.0
        var span = 1.0
        for (index in pattern.indices step 2) {
            lead = max(lead, -pattern[index])
            span = max(span, abs(pattern[index + 1] * .66))
        }
        // Unit is the tightest of three fits, clamped to 24..120. At 1050×720 with WEDGE: 100, 100
        // and 417.6 / 5.16 ≈ 80.93, so unit ≈ 80.93.
        val unit = min(120.0, max(24.0, min(width / 10.5, min(height / 7.2, height * .58 /
            (span * 2 + 1.2))))).toFloat()
        // The flagship sits at least 34% across, or far enough right for the rearmost escort plus
        // .9 unit to stay on screen. Here (3.2 + .9) × 80.93 ≈ 332 is below 357, so x = 357.
        val leadX = max(width * .34f, (lead.toFloat() + .90f) * unit)
        val leadY = height * .62f
        val buoySpacing = max(unit * 1.9f, width / 7.5f)
        // The buoy position advances continuously within the minute. At 12:30 with wake 0 the
        // value is 12.5, so buoy 12 sits half a spacing astern of the flagship and buoy 13 half a
        // spacing ahead.
        drawChannel(canvas, width, leadX, leadY, buoySpacing, minute + (second + wake) / 60, minute,
            unit, cyan, amber)

        // Each pair of doubles is one escort's x,y, so every pattern must have even length.
        for (index in pattern.indices step 2) {
            val ship = index / 2
            // Adding the formation index shifts each escort's bob, so the motion differs from hour
            // to hour.
            val phase = ship * .75 + formation
            val bank = if (env.reducedMotion) 0f else (sin(time * .6 + phase) * unit * .15).toFloat()
            drawShip(canvas, leadX + pattern[index].toFloat() * unit,
                leadY + pattern[index + 1].toFloat() * unit * .66f + bank, unit * .84f,
                if (ship % 2 == 0) cyan else Color.rgb(92, 143, 255), time, phase, env.reducedMotion, false)
        }
        // The flagship is drawn after the escorts so it stays on top, and it is drawn 1.2 units
        // long against the escorts' .84.
        val flagshipBob = if (env.reducedMotion) 0f else (sin(time * .55) * unit * .20).toFloat()
        drawShip(canvas, leadX, leadY + flagshipBob, unit * 1.2f, amber, time, 1.0, env.reducedMotion,
            true)
        // The bolt starts near the flagship's nose, which sits at .58 × 1.2 ≈ .70 unit ahead of
        // centre.
        drawPlasma(canvas, leadX + unit * .65f, leadY + flagshipBob, width, wake, unit, cyan, env.reducedMotion)
        drawHud(canvas, width, height, date, env, names[formation], minute, cyan, amber)
    }

    /**
     * Each of the 42 motes gets a fixed speed, height and radius from hashes of its index. Only x
     * changes with time: it scrolls left and wraps through fract. Larger motes get higher alpha;
     * radius 1 gives 56.
     */
    private fun drawDust(canvas: Canvas, width: Int, height: Int, time: Double, color: Int) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        repeat(42) { index ->
            val speed = AfterDarkRenderMath.hash(index * 5.1) * .009 + .003
            val x = (AfterDarkRenderMath.fract(AfterDarkRenderMath.hash(index * 2.1) - time * speed) *
                width).toFloat()
            val y = (AfterDarkRenderMath.hash(index * 7.3 + 2) * height).toFloat()
            val radius = (.5 + AfterDarkRenderMath.hash(index * 11.7) * 1.4).toFloat()
            paint.alpha = (30 + 26 * radius).toInt()
            canvas.drawCircle(x, y, radius, paint)
        }
    }

    /**
     * Rocks share the dust's hash-and-fract scheme, but reduced motion uses the bare hash so they
     * hold still. Scaling by width + 160 and subtracting 80 lets each rock travel 80 px past
     * either edge before it wraps.
     */
    private fun drawAsteroids(canvas: Canvas, width: Int, height: Int, time: Double, reducedMotion: Boolean) {
        val rock = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(46, 56, 77) }
        val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(122, 148, 184)
            alpha = 110
            style = Paint.Style.STROKE
            strokeWidth = 1f
        }
        repeat(5) { index ->
            val speed = .006 + AfterDarkRenderMath.hash(index * 3.7) * .006
            val x = ((if (reducedMotion) AfterDarkRenderMath.hash(index * 1.9) else
                AfterDarkRenderMath.fract(AfterDarkRenderMath.hash(index * 1.9) - time * speed)) *
                (width + 160) - 80).toFloat()
            val y = (height * (.08 + AfterDarkRenderMath.hash(index * 8.2) * .18)).toFloat()
            val radius = (min(width, height) * (.018 + AfterDarkRenderMath.hash(index * 4.3) * .025)).toFloat()
            val path = Path()
            // Nine vertices with hash-jittered radii give a fixed, lumpy outline. It is filled
            // first, then stroked.
            repeat(9) { point ->
                val angle = point / 9.0 * PI * 2
                val r = radius * (.72 + AfterDarkRenderMath.hash((index * 31 + point) * 2.4) * .45)
                val px = x + (kotlin.math.cos(angle) * r).toFloat()
                val py = y + (kotlin.math.sin(angle) * r).toFloat()
                if (point == 0) path.moveTo(px, py) else path.lineTo(px, py)
            }
            path.close()
            canvas.drawPath(path, rock)
            canvas.drawPath(path, outline)
        }
    }

    /**
     * All 60 buoys are placed one spacing per minute relative to the flagship, and any outside a
     * one-unit margin past the screen edges is skipped. Past minutes turn amber; the current one
     * gets a larger, brighter halo and dot.
     */
    private fun drawChannel(canvas: Canvas, width: Int, leadX: Float, leadY: Float, spacing: Float,
                            currentMinute: Double, minute: Int, unit: Float, cyan: Int, amber: Int) {
        val wake = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = cyan; alpha = 20; strokeWidth = 1f }
        canvas.drawLine(0f, leadY, width.toFloat(), leadY, wake)
        for (buoyMinute in 0 until 60) {
            val x = leadX + (buoyMinute - currentMinute).toFloat() * spacing
            if (x < -unit || x > width + unit) continue
            val current = buoyMinute == minute
            val past = buoyMinute < minute
            val color = if (past) amber else cyan
            val radius = unit * if (current) .34f else .20f
            canvas.drawCircle(x, leadY, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = RadialGradient(x, leadY, radius, intArrayOf(Color.argb(if (current) 120 else 68,
                    Color.red(color), Color.green(color), Color.blue(color)), Color.TRANSPARENT), null,
                    Shader.TileMode.CLAMP)
            })
            // The dot keeps a 2.5 px floor so it stays visible when the unit is small.
            val buoy = max(2.5f, unit * if (current) .075f else .05f)
            canvas.drawCircle(x, leadY, buoy, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color
                alpha = if (past || current) 240 else 140
            })
        }
    }

    /**
     * Draws in ship-local coordinates with the nose toward +x. Save and restore keep the
     * translation and tilt from leaking into later draws. The tilt is at most .08 rad, about 4.6°,
     * converted to degrees for Canvas.rotate.
     */
    private fun drawShip(canvas: Canvas, cx: Float, cy: Float, size: Float, color: Int, time: Double,
                         phase: Double, reducedMotion: Boolean, lead: Boolean) {
        canvas.save()
        canvas.translate(cx, cy)
        canvas.rotate(Math.toDegrees((if (reducedMotion) 0f else (sin(time * .6 + phase) * .08).toFloat())
            .toDouble()).toFloat())
        // A fast sine flickers the engine streaks between .44 and .92 of full strength.
        val pulse = if (reducedMotion) .72f else (sin(time * 17 + phase) * .24 + .68).toFloat()
        // Two streaks, each .13 size off the centreline, fade from transparent at the rear to
        // white at the hull.
        for (side in floatArrayOf(-.13f, .13f)) {
            val startX = -size * if (lead) .82f else .68f
            val endX = startX + size * if (lead) .58f else .46f
            canvas.drawRect(startX, size * side - size * .035f, endX, size * side + size * .035f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    shader = LinearGradient(startX, size * side, endX, size * side,
                        intArrayOf(Color.TRANSPARENT, Color.argb((180 * pulse).toInt(), Color.red(color),
                            Color.green(color), Color.blue(color)), Color.WHITE), null, Shader.TileMode.CLAMP)
                })
        }

        // A symmetric ten-point arrowhead. The dark fill hides dust and buoys behind the ship
        // before the coloured outline is stroked.
        val hull = Path().apply {
            moveTo(size * .58f, 0f)
            lineTo(size * .16f, -size * .11f)
            lineTo(-size * .28f, -size * .42f)
            lineTo(-size * .50f, -size * .32f)
            lineTo(-size * .28f, -size * .06f)
            lineTo(-size * .52f, 0f)
            lineTo(-size * .28f, size * .06f)
            lineTo(-size * .50f, size * .32f)
            lineTo(-size * .28f, size * .42f)
            lineTo(size * .16f, size * .11f)
            close()
        }
        canvas.drawPath(hull, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.rgb(9, 18, 33); style =
            Paint.Style.FILL })
        canvas.drawPath(hull, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            this.alpha = 235
            style = Paint.Style.STROKE
            strokeWidth = max(1.2f, size * .025f)
            strokeJoin = Paint.Join.ROUND
        })
        canvas.drawOval(size * .08f, -size * .08f, size * .28f, size * .08f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            alpha = if (lead) 215 else 138
        })
        canvas.drawLine(-size * .26f, 0f, size * .42f, 0f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            alpha = 112
            strokeWidth = max(.8f, size * .012f)
        })
        canvas.restore()
    }

    /**
     * Progress reaches 1 when raw progress hits .82, after which no bolt is drawn. The head
     * travels from the origin to one unit past the right edge. With raw .41, origin ≈ 409.6, width
     * 1050 and unit 80.93: progress .5, head ≈ 770.3, tail ≈ 673.2.
     */
    private fun drawPlasma(canvas: Canvas, originX: Float, originY: Float, width: Int, rawProgress: Double,
                           unit: Float, color: Int, reducedMotion: Boolean) {
        val progress = if (reducedMotion) .36 else min(1.0, rawProgress / .82)
        if (progress >= 1.0) return
        val traveled = progress.toFloat() * (width - originX + unit)
        val tailX = originX + traveled - unit * 1.2f
        val headX = originX + traveled
        canvas.drawLine(tailX, originY, headX, originY, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = max(3f, unit * .08f)
            shader = LinearGradient(tailX, originY, headX, originY, intArrayOf(Color.TRANSPARENT, color,
                Color.WHITE), null, Shader.TileMode.CLAMP)
        })
    }

    /**
     * Sizes come from the shorter side so the text scales the same way in portrait and landscape.
     */
    private fun drawHud(canvas: Canvas, width: Int, height: Int, date: Date, env: FaceEnvironment,
                        formation: String, minute: Int, cyan: Int, amber: Int) {
        val side = min(width, height).toFloat()
        val cx = width / 2f
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = cyan
            textAlign = Paint.Align.CENTER
            typeface = Typeface.MONOSPACE
            textSize = side * .09f
            isFakeBoldText = true
        }
        // The time string gets an environment with reduced motion cleared, so the flag does not
        // reach formatTime.
        canvas.drawText(FaceTime.formatTime(date, env.copy(reducedMotion = false)), cx, side * .13f,
            labelPaint)
        // Copying labelPaint keeps centring and the monospace face. Only colour, size and boldness
        // change, with a 10 px floor on size.
        val detailPaint = Paint(labelPaint).apply {
            color = Color.argb(150, 92, 217, 255)
            textSize = max(10f, side * .017f)
            isFakeBoldText = false
        }
        canvas.drawText(AfterDarkRenderMath.dateLine(date, env), cx, side * .18f, detailPaint)
        // The same paint is recoloured amber for the third line.
        detailPaint.color = Color.argb(210, Color.red(amber), Color.green(amber), Color.blue(amber))
        // Pads the minute to two digits, so minute 7 reads "07".
        canvas.drawText("FORMATION: $formation  ·  BUOY ${minute.toString().padStart(2, '0')} / 60", cx,
            side * .22f, detailPaint)
    }
}
