/*
 * Paints an hour-long space battle clock face onto an Android Canvas. render derives time
 * fractions, sizes and an hourly seed, then runs the private draw passes back to front: sky,
 * attackers, tracers, orbital stations with Earth, defenders, the end-of-hour siege, then text.
 * Unit placement comes from a hostile bearing that turns like an hour hand, plus hash values of
 * each unit's index. All three bitmaps are optional: without the atlas every sprite becomes an
 * outlined arrow, and without the others those layers are skipped. Reduced motion mostly freezes
 * or quantizes the time inputs and drops the tracers.
 */
package dev.norveren.ambientwidgets.faces

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

import java.util.Calendar
import java.util.Date

import kotlin.math.*

/**
 * Hourly space combat face: hostile waves close in on Earth through the hour and end in a gravity
 * siege from :58. Units come from a sprite atlas; Earth is drawn from a NASA Blue Marble bitmap.
 */
class SpaceRageSortieFaceRenderer private constructor(
    private val background: Bitmap?,
    private val earth: Bitmap?,
    private val atlas: Bitmap?
) : FaceRenderer {

    // Pixel rectangle of one sprite inside the atlas bitmap, used as the source Rect in
    // drawSprite; the coordinates match the atlas only when it is decoded unscaled, as
    // fromResources does.
    private data class Frame(val x: Int, val y: Int, val width: Int, val height: Int)

    // Each unit kind has LEFT, MIDDLE and RIGHT frames picked by a bank value, so a ship appears
    // to roll as it weaves; the four station sprites are single frames.
    private enum class Sprite(val frame: Frame) {
        ALLY_LEFT(Frame(164, 411, 64, 64)),
        ALLY_MIDDLE(Frame(296, 411, 64, 64)),
        ALLY_RIGHT(Frame(362, 411, 64, 64)),
        HOSTILE_LEFT(Frame(200, 543, 64, 64)),
        HOSTILE_MIDDLE(Frame(266, 477, 64, 64)),
        HOSTILE_RIGHT(Frame(2, 543, 64, 64)),
        HEAVY_LEFT(Frame(2, 873, 64, 64)),
        HEAVY_MIDDLE(Frame(68, 741, 64, 64)),
        HEAVY_RIGHT(Frame(2, 741, 64, 64)),
        SECOND_STATION(Frame(102, 202, 48, 48)),
        MINUTE_CANNON(Frame(75, 2, 48, 48)),
        SHIPYARD(Frame(52, 252, 48, 48)),
        GRAVITY_CORE(Frame(452, 152, 48, 48))
    }

    // Every time-derived input is worked out once, then the layers are painted in order so later
    // passes sit on top: Earth covers hostiles and tracers that reach it, and the HUD is drawn
    // over everything. A canvas of one pixel or less in either dimension draws nothing.
    override fun render(canvas: Canvas, width: Int, height: Int, date: Date, env: FaceEnvironment) {
        if (width <= 1 || height <= 1) return

        val calendar = FaceTime.calendar(date, env)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        val second = calendar.get(Calendar.SECOND)
        // The sub-second fraction is zeroed under reduced motion, so the second station steps once
        // per second.
        val secondFraction = if (env.reducedMotion) 0.0 else AfterDarkRenderMath.fraction(date)
        // These are the seconds used for animation; with reduced motion they snap down to the
        // minute, so 125,000 ms gives 120.0 instead of 125.0.
        val monotonic = if (env.reducedMotion) {
            floor(date.time / 60_000.0) * 60.0
        } else date.time / 1_000.0
        val centerX = width / 2f
        val centerY = height / 2f
        val base = min(width, height).toFloat()
        // Earth radius scales with the shorter side but is clamped: a 300 px side gives 22, 800
        // gives 40 and 1200 gives 52. Most other sizes are multiples of it.
        val earthRadius = min(52f, max(22f, base * 0.05f))
        // This is the angle the hostiles come from, moving like an hour hand with 0 pointing right
        // and -π/2 at the top; the reduced form drops seconds, so it changes only once a minute.
        val bearing = if (env.reducedMotion) ((hour % 12 + minute / 60.0) / 12.0) * PI * 2.0 - PI / 2.0
            else hostileBearing(date, env)
        val capitalShieldFactor = dayRemainingFraction(date, env)
        val cyan = Color.rgb(92, 217, 255)
        val amber = Color.rgb(245, 180, 65)
        val red = Color.rgb(255, 105, 72)
        // The seed packs year, month, day and hour into separate decimal positions, so it changes
        // every hour; month 3, day 7, hour 14 adds 30,000 + 700 + 14 to the year term.
        val seed = calendar.get(Calendar.YEAR) * 1_000_000.0 + (calendar.get(Calendar.MONTH) + 1) * 10_000.0 +
            calendar.get(Calendar.DAY_OF_MONTH) * 100.0 + hour

        drawSky(canvas, width, height, monotonic, env.reducedMotion, cyan)
        // A 600×1000 canvas is compact because its shorter side is under 620; 2000×900 has a ratio
        // of 2.22, above 2.15, so it is wide and not compact.
        val compact = base < 620f || width < 760
        val aspectOptimized = width.toFloat() / max(1f, height.toFloat()) > 2.15f
        // Smaller canvases get fewer units; very wide ones get more.
        val desiredHostiles = when {
            compact -> 48
            aspectOptimized -> 96
            else -> 72
        }
        // Allies get one third, rounded down: 48 splits into 16 and 32, 72 into 24 and 48, and 96
        // into 32 and 64.
        val allyCount = desiredHostiles / 3
        val hostileCount = desiredHostiles - allyCount
        drawHostiles(canvas, width, height, centerX, centerY, earthRadius, bearing, hostileCount, monotonic, seed, env.reducedMotion)
        drawProjectiles(canvas, width, height, centerX, centerY, earthRadius, bearing, if (compact) 32 else 48, monotonic, seed, env.reducedMotion, cyan, amber, red)
        drawInfrastructure(canvas, width, height, centerX, centerY, earthRadius, date, env, minute, second, secondFraction, capitalShieldFactor, monotonic, cyan, amber, red)
        drawDefenders(canvas, centerX, centerY, earthRadius, bearing, allyCount, minute, monotonic, env.reducedMotion)
        drawGravitySiege(canvas, width, height, centerX, centerY, earthRadius, bearing, minute, second, secondFraction, env.reducedMotion)
        // The status text receives the minute's phase name and the unit counts actually drawn.
        drawHud(canvas, width, height, date, env, doctrine(minute), capitalShieldFactor, allyCount, hostileCount, cyan)
    }

    // The sky is a dark radial gradient centred up and to the right, the optional image faintly on
    // top, then 90 stars.
    private fun drawSky(canvas: Canvas, width: Int, height: Int, monotonic: Double, reduced: Boolean, cyan: Int) {
        val fwidth = width.toFloat()
        val fheight = height.toFloat()
        val sky = Paint()
        sky.shader = RadialGradient(fwidth * 0.72f, fheight * 0.16f, max(width, height) * 0.90f,
            intArrayOf(Color.rgb(16, 28, 54), Color.rgb(3, 5, 13)), null, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, fwidth, fheight, sky)
        // The image is scaled to cover the canvas, keeping its aspect and staying centred, so
        // overflow is cropped equally on both sides; a 1000×500 image on 800×800 scales by 1.6 and
        // loses 400 px from each side.
        background?.let { image ->
            val scale = max(fwidth / image.width.toFloat(), fheight / image.height.toFloat())
            val destWidth = image.width * scale
            val destHeight = image.height * scale
            val destination = RectF((fwidth - destWidth) / 2f, (fheight - destHeight) / 2f,
                (fwidth + destWidth) / 2f, (fheight + destHeight) / 2f)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                isFilterBitmap = true
                // 0x29 is 41 of 255, about 16 percent opacity.
                alpha = 0x29
            }
            canvas.drawBitmap(image, null, destination, paint)
        }
        val stars = Paint(Paint.ANTI_ALIAS_FLAG)
        stars.color = cyan
        repeat(90) { index ->
            val x = (AfterDarkRenderMath.hash(index * 2.17 + 4.1) * width).toFloat()
            val y = (AfterDarkRenderMath.hash(index * 7.31 + 8.7) * height).toFloat()
            val radius = (0.35 + AfterDarkRenderMath.hash(index * 11.9) * 1.35).toFloat()
            val twinkle = if (reduced) 0.55 else 0.55 + 0.45 * sin(monotonic * 0.0008 + index)
            // Twinkle runs from 0.1 to 1.0, giving alpha of about 37 to 102; reduced motion holds
            // it at 0.55, which gives alpha 69.
            stars.alpha = (30 + twinkle.coerceAtLeast(0.0) * 72).toInt()
            canvas.drawCircle(x, y, radius, stars)
        }
    }

    // Each hostile loops from beyond the screen edge toward its resting distance near Earth, then
    // wraps back; phase is the hostile bearing, and the units fan out around it.
    private fun drawHostiles(canvas: Canvas, width: Int, height: Int, cx: Float, cy: Float, earthRadius: Float, phase: Double, count: Int, time: Double, seed: Double, reduced: Boolean) {
        repeat(count) { hostile ->
            val speed = 0.0022 + AfterDarkRenderMath.hash(hostile * 5.9) * 0.0026
            // For hash results between 0 and 1, the spread is ±0.675 rad around the bearing.
            val jitterAngle = (AfterDarkRenderMath.hash(hostile * 8.3 + seed) - 0.5) * 1.35
            val angle = phase + jitterAngle
            val edge = perimeter(angle, width, height) + earthRadius * 2.4f
            // Under reduced motion each unit stays at a fixed point on its path.
            val progress = if (reduced) AfterDarkRenderMath.hash(hostile * 3.17 + seed * 0.001)
                else AfterDarkRenderMath.fract(AfterDarkRenderMath.hash(hostile * 3.17 + seed * 0.001) + time * speed)
            // Smoothstep eases both ends: progress 0.25 gives 0.156, 0.5 gives 0.5 and 0.75 gives
            // 0.844.
            val staged = progress * progress * (3.0 - 2.0 * progress)
            // Seven distance tiers so the approaching crowd settles at different depths.
            val endDistance = (2.25 + hostile % 7 * 0.26).toFloat() * earthRadius
            // Unit index % 7 picks the tier, from 2.25 radii for index 0 to 3.81 for index 6;
            // distance slides from the edge to that tier by the eased progress.
            val distance = edge + (endDistance - edge) * staged.toFloat()
            val orthogonal = angle + PI / 2.0
            // A sideways weave of up to 0.22 radii moves the unit across its path without changing
            // its distance from Earth.
            val weave = if (reduced) 0.0 else sin(time * 0.002 + hostile * 0.91) * earthRadius * 0.22
            val x = cx + (cos(angle) * distance + cos(orthogonal) * weave).toFloat()
            val y = cy + (sin(angle) * distance + sin(orthogonal) * weave).toFloat()
            // Every eleventh unit, starting with index 0, is heavy and drawn larger.
            val heavy = hostile % 11 == 0
            // Units grow from 48 percent of full size at the edge to full size at the end of their
            // approach.
            val size = (if (heavy) 1.05f else 0.62f) * earthRadius * (0.48f + 0.52f * staged.toFloat())
            val bank = if (reduced) 0.0 else sin(time * 0.004 + hostile * 1.7)
            // Adding 90° to the angle toward the centre turns the sprite's top, its nose, to face
            // Earth.
            val rotation = Math.toDegrees(atan2(cy - y, cx - x).toDouble() + PI / 2.0).toFloat()
            drawSprite(canvas, hostileSprite(heavy, bank), x, y, size, rotation, if (heavy) Color.RED else Color.GREEN)
        }
    }

    // Defenders sit on the 2, 3 and 4 radius rings and drift around them, but each is pulled
    // toward the hostile bearing by a share that grows through the hour.
    private fun drawDefenders(canvas: Canvas, cx: Float, cy: Float, earthRadius: Float, bearing: Double, count: Int, minute: Int, time: Double, reduced: Boolean) {
        repeat(count) { protector ->
            val orbit = 2 + protector % 3
            // Even and odd indices orbit in opposite directions, and dividing by the ring number
            // makes outer rings turn slower.
            val sweep = if (reduced) 0.0 else 0.018 * time * (if (protector % 2 == 0) -1.0 else 1.0) / orbit
            // Base slots are spaced evenly around the circle before the sweep is added; max keeps
            // the divisor at least 1.
            val seated = protector.toDouble() / max(1.0, count.toDouble()) * PI * 2.0 + sweep
            // The pull toward the bearing is 34 percent at minute 0 and about 61 percent at minute
            // 59, taken along the shortest arc so units never swing the long way round.
            val redAnchor = seated + angleDifference(seated, bearing) * (0.34 + minute / 60.0 * 0.28)
            // (index / 3) % 3 - 1 gives -1, 0 or +1, nudging neighbours off the ring by 0.08
            // radii.
            val radius = earthRadius * orbit + ((protector / 3) % 3 - 1) * earthRadius * 0.08f
            val x = cx + (cos(redAnchor) * radius).toFloat()
            val y = cy + (sin(redAnchor) * radius).toFloat()
            val bank = if (reduced) 0.0 else sin(time * 0.006 + protector * 1.3)
            // Every ninth defender is drawn larger; all of them turn their nose along the bearing,
            // outward toward the attack.
            drawSprite(canvas, allySprite(bank), x, y,
                earthRadius * if (protector % 9 == 0) 0.78f else 0.50f,
                Math.toDegrees(bearing + PI / 2.0).toFloat(), Color.BLUE)
        }
    }

    // Defender rounds fly outward from the inner orbit to the visible edge; hostile rounds fly inward
    // from the edge toward Earth.
    private fun drawProjectiles(canvas: Canvas, width: Int, height: Int, cx: Float, cy: Float, earthRadius: Float, bearing: Double, count: Int, time: Double, seed: Double, reduced: Boolean, cyan: Int, amber: Int, red: Int) {
        // Under reduced motion no tracers are drawn at all.
        if (reduced) return
        repeat(count) { projectile ->
            val armed = projectile % 3 == 0
            // For hash results between 0 and 1, speed is 0.14 to 0.30 per second, so a flight
            // lasts about 3.3 to 7 seconds.
            val speed = 0.14 + AfterDarkRenderMath.hash(projectile * 2.7) * 0.16
            val progress = AfterDarkRenderMath.fract(AfterDarkRenderMath.hash(seed + projectile * 9.73) + time * speed)
            val jitterAngle = (AfterDarkRenderMath.hash(projectile * 4.7) - 0.5) * 1.5
            val angle = bearing + jitterAngle
            // Distance runs from outer to inner as progress rises: for defender rounds outer is
            // ring 2, 3 or 4 and inner is the screen edge; for hostile rounds it goes from the
            // edge down to 1.35 radii.
            val outer = if (armed) earthRadius * (2 + projectile % 3) else perimeter(angle, width, height)
            val inner = if (armed) perimeter(angle, width, height) else earthRadius * 1.35f
            val distance = outer + (inner - outer) * progress.toFloat()
            val tailLength = earthRadius * 0.52f
            val direction = if (armed) 1f else -1f
            val head = cx + cos(angle).toFloat() * distance to cy + sin(angle).toFloat() * distance
            // The tail is placed behind the head along the direction of travel, so it trails
            // toward the centre for outbound rounds and away from it for inbound ones.
            val tailDistance = distance - tailLength * direction
            val tail = cx + cos(angle).toFloat() * tailDistance to cy + sin(angle).toFloat() * tailDistance
            // Defender rounds alternate cyan and amber by index parity (0 cyan, 3 amber, 6 cyan);
            // hostile rounds are red.
            val color = if (armed) if (projectile % 2 == 0) cyan else amber else red
            val stroke = Paint(Paint.ANTI_ALIAS_FLAG)
            stroke.strokeCap = Paint.Cap.ROUND
            // Every seventh tracer is drawn thicker.
            stroke.strokeWidth = if (projectile % 7 == 0) 3.5f else 1.5f
            // The gradient fades from transparent at the tail, through the tracer colour, to white
            // at the head.
            stroke.shader = LinearGradient(tail.first, tail.second, head.first, head.second,
                intArrayOf(Color.TRANSPARENT, color, Color.WHITE), null, Shader.TileMode.CLAMP)
            canvas.drawLine(tail.first, tail.second, head.first, head.second, stroke)
        }
    }

    // Orbital rings, the draining shield arc, the clock stations and the seasonal markers around Earth.
    private fun drawInfrastructure(canvas: Canvas, width: Int, height: Int, cx: Float, cy: Float, earthRadius: Float, date: Date, env: FaceEnvironment, minute: Int, second: Int, secondFraction: Double, capitalFraction: Double, monotonic: Double, cyan: Int, amber: Int, red: Int) {
        // Rings sit at two, three and four Earth radii.
        for (ring in 2..4) {
            // Ring 3 is amber and ring 4 is fainter; stroke width follows the Earth radius, with a
            // 1 px minimum.
            canvas.drawCircle(cx, cy, ring * earthRadius, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (ring == 3) amber else cyan
                alpha = if (ring == 4) 20 else 30
                style = Paint.Style.STROKE
                strokeWidth = max(1f, earthRadius * 0.02f)
            })
        }

        // The shield arc drains over the local day: full at midnight, nearly empty just before the next.
        val shieldColor = if (capitalFraction > 0.66) cyan else if (capitalFraction > 0.33) amber else red
        val shieldRect = RectF(cx - earthRadius * 4f, cy - earthRadius * 4f, cx + earthRadius * 4f, cy + earthRadius * 4f)
        // The arc lies on the outermost ring, starting at the top and sweeping clockwise by 360 ×
        // fraction, so at 18:00 a fraction of 0.25 draws a 90° red arc.
        canvas.drawArc(shieldRect, -90f, (360.0 * capitalFraction).toFloat(), false,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = shieldColor
                alpha = 210
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                strokeWidth = max(1.6f, earthRadius * 0.045f)
            })

        // The second station laps ring 2 once a minute like a seconds hand; at 15 s progress is
        // 0.25 and the angle is 0, pointing right.
        val secondProgress = (second + secondFraction) / 60.0
        val secondAngle = PI * 2.0 * secondProgress - PI / 2.0
        val s = polar(cx, cy, secondAngle, earthRadius * 2f)
        drawSprite(canvas, Sprite.SECOND_STATION, s.first, s.second, earthRadius * 0.58f,
            Math.toDegrees(secondAngle + PI / 2.0).toFloat(), cyan)

        // The cannon laps ring 3 once an hour like a minute hand, moving smoothly because the
        // second progress feeds in.
        val hourMotion = (minute + secondProgress) / 60.0
        val cannonAngle = PI * 2.0 * hourMotion - PI / 2.0
        val cannon = polar(cx, cy, cannonAngle, earthRadius * 3f)
        drawSprite(canvas, Sprite.MINUTE_CANNON, cannon.first, cannon.second, earthRadius * 0.70f,
            Math.toDegrees(cannonAngle + PI / 2.0).toFloat(), amber)
        // Charge ring around the cannon fills once per minute.
        val charge = RectF(cannon.first - earthRadius * 0.24f, cannon.second - earthRadius * 0.24f,
            cannon.first + earthRadius * 0.24f, cannon.second + earthRadius * 0.24f)
        // The charge arc reuses the second progress, so it stays in step with the second station.
        canvas.drawArc(charge, -90f, (360.0 * secondProgress).toFloat(), false,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = amber
                alpha = 185
                style = Paint.Style.STROKE
                strokeWidth = max(1f, earthRadius * 0.025f)
            })

        // The shipyard stays diametrically opposite the cannon on ring 3.
        val shipyardAngle = cannonAngle + PI
        val shipyard = polar(cx, cy, shipyardAngle, earthRadius * 3f)
        drawSprite(canvas, Sprite.SHIPYARD, shipyard.first, shipyard.second, earthRadius * 0.62f,
            Math.toDegrees(shipyardAngle + PI / 2.0).toFloat(), cyan)
        // Earth is drawn after the stations but before the season markers and the defenders.
        drawEarth(canvas, cx, cy, earthRadius, date, env, monotonic)

        // Three markers just outside the outer ring show the position in the year.
        val calendar = FaceTime.calendar(date, env)
        // The season angle puts day 1 at the top and runs clockwise over the actual number of days
        // in the current year.
        val seasonAngle = ((calendar.get(Calendar.DAY_OF_YEAR) - 1).toDouble() /
            calendar.getActualMaximum(Calendar.DAY_OF_YEAR)) * PI * 2.0 - PI / 2.0
        val marker = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(174, 154, 255)
            alpha = 158
        }
        // The three ticks are 0.035 rad apart, and the outer two sit 0.08 radii further out than
        // the middle one.
        for (item in -1..1) {
            val markerAngle = seasonAngle + item * 0.035
            val marks = polar(cx, cy, markerAngle, earthRadius * (4.42f + kotlin.math.abs(item) * 0.08f))
            canvas.drawRect(marks.first - earthRadius * 0.018f, marks.second - earthRadius * 0.035f,
                marks.first + earthRadius * 0.018f, marks.second + earthRadius * 0.035f, marker)
        }
    }

    // The Earth bitmap scrolls inside a circular clip, positioned by the local time of day, and a
    // radial shade darkens the far side.
    private fun drawEarth(canvas: Canvas, cx: Float, cy: Float, radius: Float, date: Date, env: FaceEnvironment, monotonic: Double) {
        // A dark ocean disc is drawn first; it is all that shows when the Earth bitmap is missing.
        val bounds = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
        canvas.drawOval(bounds, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(5, 20, 34) })

        earth?.let { image ->
            val calendar = FaceTime.calendar(date, env)
            // Time of day as a fraction, so 06:00:00 gives 0.25; the reduced form keeps only whole
            // minutes.
            val exactDayFraction = (calendar.get(Calendar.HOUR_OF_DAY) * 3_600 + calendar.get(Calendar.MINUTE) * 60 +
                calendar.get(Calendar.SECOND)) / 86_400.0
            val minuteDayFraction = (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) / 1_440.0
            // With motion enabled the map makes one full turn every three minutes.
            val rotation = if (env.reducedMotion) minuteDayFraction else monotonic / 180.0 + exactDayFraction
            // The map is drawn four radii wide, twice the globe's diameter, and shifted left by
            // fract(rotation) of that width.
            val drawnWidth = radius * 4f
            val offset = (AfterDarkRenderMath.fract(rotation) * drawnWidth).toFloat()
            // Save and restore limit the circular clip to the two map draws, so the shading and
            // later passes are unclipped.
            canvas.save()
            val globe = Path().apply { addOval(bounds, Path.Direction.CW) }
            canvas.clipPath(globe)
            val scrolled = RectF(cx - drawnWidth / 2f - offset, bounds.top, cx + drawnWidth / 2f - offset, bounds.bottom)
            val map = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
            canvas.drawBitmap(image, null, scrolled, map)
            // This second copy, one width to the right, fills the gap once the offset passes one
            // radius: with offset 3R the first copy spans cx-5R to cx-R and this one spans cx-R to
            // cx+3R, so the globe stays covered.
            canvas.drawBitmap(image, null, RectF(scrolled.left + drawnWidth, scrolled.top, scrolled.right + drawnWidth, scrolled.bottom), map)
            canvas.restore()
        }

        // Lit atmosphere and night shading.
        val globe = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The highlight centre is offset up and left by 0.38 radii, and a radius of 1.35 lets
            // the far lower-right edge reach the near-opaque black stop.
            shader = RadialGradient(cx - radius * 0.38f, cy - radius * 0.38f, radius * 1.35f,
                intArrayOf(Color.argb(42, 255, 255, 255), Color.argb(52, 1, 7, 17), Color.argb(235, 0, 0, 0)),
                null, Shader.TileMode.CLAMP)
        }
        canvas.drawOval(bounds, globe)
    }

    // Runs only in minutes 58 and 59: a hulk with flank modules and a core slides in from off
    // screen along the bearing and stops 5.7 radii from Earth.
    private fun drawGravitySiege(canvas: Canvas, width: Int, height: Int, cx: Float, cy: Float, earthRadius: Float, bearing: Double, minute: Int, second: Int, secondFraction: Double, reduced: Boolean) {
        if (minute < 58) return
        // This is two-minute progress: 58:00 gives 0, 59:00 gives 0.5 and 59:30 gives 0.75;
        // reduced motion ignores seconds, so it jumps from 0 to 0.5 at the minute.
        val local = (minute - 58 + (if (reduced) 0.0 else second + secondFraction) / 60.0) / 2.0
        val progress = local.coerceIn(0.0, 1.0)
        // The start point is 2.8 radii past the padded edge, so the hulk enters from off screen.
        val start = perimeter(bearing, width, height) + earthRadius * 2.8f
        val target = earthRadius * 5.7f
        val staged = (progress * progress * (3.0 - 2.0 * progress)).toFloat()
        val point = polar(cx, cy, bearing, start + (target - start) * staged)
        // Reduced motion steps the bloom in quarters instead of growing it smoothly.
        val visibleProgress = if (reduced) floor(progress * 4.0) / 4.0 else progress
        // The bloom grows from 2.2 to 3.45 radii, with a dark centre, a violet band whose alpha
        // reaches 46, then transparency beyond.
        canvas.drawCircle(point.first, point.second, earthRadius * (2.2f + visibleProgress.toFloat() * 1.25f), Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(point.first, point.second, earthRadius * (2.2f + visibleProgress.toFloat() * 1.25f),
                intArrayOf(Color.rgb(3, 5, 12), Color.argb((visibleProgress * 46).toInt(), 105, 72, 255), Color.TRANSPARENT),
                null, Shader.TileMode.CLAMP)
        })
        // Subtracting 90° from the bearing turns the sprite's nose inward, toward Earth.
        val rotation = Math.toDegrees(bearing - PI / 2.0).toFloat()
        // The body grows from 1.2 to 2.45 radii as it closes in; the flanks are 62 percent of that
        // size and sit 0.72 radii to each side.
        val bodyScale = earthRadius * (1.2f + staged * 1.25f)
        drawSprite(canvas, Sprite.HEAVY_MIDDLE, point.first, point.second, bodyScale, rotation, Color.RED)
        // Two flank modules on either side of the hulk.
        val side = bearing + PI / 2.0
        listOf(-1f, 1f).forEachIndexed { index, direction ->
            val flank = if (index == 0) Sprite.HEAVY_LEFT else Sprite.HEAVY_RIGHT
            drawSprite(canvas, flank, point.first + cos(side).toFloat() * earthRadius * 0.72f * direction,
                point.second + sin(side).toFloat() * earthRadius * 0.72f * direction, bodyScale * 0.62f, rotation, Color.RED)
        }
        // The gravity core spins just ahead of the hulk.
        val coreCenter = polar(point.first, point.second, bearing, earthRadius * 0.44f)
        // The core sits 0.44 radii from the hulk along the bearing. It turns progress × 2160°, six
        // full turns over the two minutes, with motion on, or progress × 360° when reduced.
        drawSprite(canvas, Sprite.GRAVITY_CORE, coreCenter.first, coreCenter.second, bodyScale * 0.38f,
            (progress * if (reduced) 360.0 else 8.0 * 270.0).toFloat(), Color.MAGENTA)
        // Before 59:50, or under reduced motion, the strength is 0, so the lance and the flash are
        // skipped.
        val discharge = gravityDischargeStrength(minute, second, secondFraction, reduced)
        if (discharge <= 0.0) return
        // In the last ten seconds of the hour a lance pulses from the hulk to Earth.
        canvas.drawLine(point.first, point.second, cx, cy, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeCap = Paint.Cap.ROUND
            // Lance width goes from 0.08 to 0.24 radii with the discharge; the white flash over
            // Earth grows to one radius and alpha 87 at the peak.
            strokeWidth = earthRadius * (0.08f + 0.16f * discharge.toFloat())
            shader = LinearGradient(point.first, point.second, cx, cy, intArrayOf(Color.TRANSPARENT, Color.WHITE, Color.CYAN), null, Shader.TileMode.CLAMP)
        })
        canvas.drawCircle(cx, cy, earthRadius * discharge.toFloat(), Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            alpha = (87 * discharge).toInt()
        })
    }

    // Draws the time and a status line in the bottom-left and a right-aligned credit line at the
    // top right; all sizes derive from the shorter side and are clamped.
    private fun drawHud(canvas: Canvas, width: Int, height: Int, date: Date, env: FaceEnvironment, doctrine: String, capitalFraction: Double, allyCount: Int, hostileCount: Int, cyan: Int) {
        val base = min(width, height).toFloat()
        val margin = max(14f, base * 0.025f)
        val timeSize = min(30f, max(20f, base * 0.036f))
        val metaSize = min(16f, max(11f, base * 0.017f))
        // The time baseline sits 1.35 status heights above the status baseline, so the two lines
        // do not overlap.
        canvas.drawText(FaceTime.formatTime(date, env), margin, height - margin - metaSize * 1.35f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = Typeface.MONOSPACE
                textSize = timeSize
                isFakeBoldText = true
                color = cyan
            })
        // Below 620 px wide the unit counts are dropped; the shield percentage is truncated, so
        // 0.999 shows as 99.
        canvas.drawText(if (width < 620) "$doctrine · SHIELD ${(capitalFraction * 100).toInt()}%"
            else "$doctrine · SHIELD ${(capitalFraction * 100).toInt()}% · BLUE $allyCount / RED $hostileCount",
            margin, height - margin, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = Typeface.MONOSPACE
                textSize = metaSize
                isFakeBoldText = true
                color = cyan
                alpha = 170
            })
        val credit = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.MONOSPACE
            textSize = max(8f, metaSize * 0.70f)
            isFakeBoldText = true
            color = cyan
            alpha = 107
            textAlign = Paint.Align.RIGHT
        }
        // The shorter credit is used below 720 px; right alignment anchors the text's right end at
        // the margin, and the baseline sits one text size below the top margin.
        canvas.drawText(if (width < 720) "ART · SPRITEFORGE.EXAMPLE   EARTH · NASA"
            else "SPACE RAGE ASSETS · SPRITEFORGE.EXAMPLE   EARTH · NASA BLUE MARBLE",
            width - margin, margin + credit.textSize, credit)
    }

    // Draws one sprite centred at (x, y), size px square, rotated clockwise in degrees about its
    // centre with its top as the nose. Without an atlas it draws a dark arrowhead outlined in neon
    // instead; neon is not used on the bitmap path.
    private fun drawSprite(canvas: Canvas, sprite: Sprite, x: Float, y: Float, size: Float, rotation: Float, neon: Int) {
        val image = atlas
        if (image == null) {
            canvas.save()
            canvas.translate(x, y)
            canvas.rotate(rotation)
            // The arrow points toward -y, which is the nose direction the callers' rotations
            // assume.
            val ship = Path().apply {
                moveTo(0f, -size * 0.5f)
                lineTo(size * 0.30f, size * 0.38f)
                lineTo(0f, size * 0.22f)
                lineTo(-size * 0.30f, size * 0.38f)
                close()
            }
            canvas.drawPath(ship, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(8, 18, 32) })
            canvas.drawPath(ship, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = neon
                style = Paint.Style.STROKE
                strokeWidth = max(1f, size * 0.04f)
            })
            canvas.restore()
            return
        }
        val frame = sprite.frame
        canvas.save()
        canvas.translate(x, y)
        canvas.rotate(rotation)
        // Every listed frame is square, 64 or 48 px, and is scaled to the size × size destination.
        val source = Rect(frame.x, frame.y, frame.x + frame.width, frame.y + frame.height)
        val destination = RectF(-size / 2f, -size / 2f, size / 2f, size / 2f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
        canvas.drawBitmap(image, source, destination, paint)
        canvas.restore()
    }

    // Bank is a sine in the range -1 to 1; beyond ±0.35 the left or right frame is chosen, which
    // covers about 77 percent of each cycle. Reduced motion passes 0, which gives the middle
    // frame.
    private fun hostileSprite(heavy: Boolean, bank: Double): Sprite = if (heavy) when {
        bank < -0.35 -> Sprite.HEAVY_LEFT
        bank > 0.35 -> Sprite.HEAVY_RIGHT
        else -> Sprite.HEAVY_MIDDLE
    } else when {
        bank < -0.35 -> Sprite.HOSTILE_LEFT
        bank > 0.35 -> Sprite.HOSTILE_RIGHT
        else -> Sprite.HOSTILE_MIDDLE
    }

    private fun allySprite(bank: Double): Sprite = when {
        bank < -0.35 -> Sprite.ALLY_LEFT
        bank > 0.35 -> Sprite.ALLY_RIGHT
        else -> Sprite.ALLY_MIDDLE
    }

    // Returns the distance from the centre along the angle to a rectangle 30 px larger than the
    // canvas on each side, taking the nearer of the edge hits. For 800×600 at angle 0 it is 430;
    // at 45° it is min(608, 467) = 467. Near-zero cosines or sines count as never reaching that
    // pair of edges.
    private fun perimeter(angle: Double, width: Int, height: Int): Float {
        val horizontal = if (abs(cos(angle)) > 0.0001) (width / 2f + 30f) / abs(cos(angle)).toFloat() else Float.POSITIVE_INFINITY
        val vertical = if (abs(sin(angle)) > 0.0001) (height / 2f + 30f) / abs(sin(angle)).toFloat() else Float.POSITIVE_INFINITY
        return min(horizontal, vertical)
    }

    // Gives the point at the radius along the angle; because screen y points down, increasing
    // angles turn clockwise.
    private fun polar(x: Float, y: Float, angle: Double, radius: Float): Pair<Float, Float> =
        x + cos(angle).toFloat() * radius to y + sin(angle).toFloat() * radius

    // Returns the signed shortest turn from one angle to another, in -π to π; from 0 to 3π/2 it
    // gives -π/2. Kotlin's % keeps the dividend's sign, so the check below wraps results under -π.
    private fun angleDifference(from: Double, to: Double): Double {
        var delta = (to - from + 3.0 * PI) % (2.0 * PI) - PI
        if (delta < -PI) delta += 2.0 * PI
        return delta
    }

    companion object {
        /**
         * This instance has no bitmaps: the background and map are skipped, and every unit is
         * drawn as an outlined arrow.
         */
        internal val fallback = SpaceRageSortieFaceRenderer(null, null, null)

        @JvmStatic
        fun fromResources(resources: Resources, backgroundRes: Int, earthRes: Int, atlasRes: Int): SpaceRageSortieFaceRenderer {
            // Setting inScaled to false decodes each image at its file's pixel size, so the Frame
            // coordinates match the atlas pixels on any screen density; a decode that returns null
            // leaves only that layer to its fallback.
            val options = BitmapFactory.Options().apply { inScaled = false }
            return SpaceRageSortieFaceRenderer(
                BitmapFactory.decodeResource(resources, backgroundRes, options),
                BitmapFactory.decodeResource(resources, earthRes, options),
                BitmapFactory.decodeResource(resources, atlasRes, options)
            )
        }

        /**
         * Picks the phase name for the minute; the last one starts at minute 58, the same minute
         * drawGravitySiege starts.
         */
        internal fun doctrine(minute: Int): String = when {
            minute < 15 -> "PATROL"
            minute < 30 -> "INTERCEPT"
            minute < 45 -> "FLEET ENGAGEMENT"
            minute < 50 -> "CAPITAL ARRIVAL"
            minute < 58 -> "SIEGE CLIMAX"
            else -> "GRAVITY SIEGE"
        }

        /** Fraction of the local day still protecting Earth, starting full at midnight. */
        internal fun dayRemainingFraction(date: Date, env: FaceEnvironment): Double {
            // 06:00:00 gives 0.75 and 23:59:59 leaves 1/86400, so within a day the value never
            // reaches 0; milliseconds are ignored.
            val calendar = FaceTime.calendar(date, env)
            val elapsed = calendar.get(Calendar.HOUR_OF_DAY) * 3_600 +
                calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND)
            return (1.0 - elapsed / 86_400.0).coerceIn(0.0, 1.0)
        }

        internal fun hostileBearing(date: Date, env: FaceEnvironment): Double {
            // 3:30:00 gives (3 + 0.5) / 12 = 0.2917 of a turn, which is 0.262 rad after the -π/2
            // shift that puts 12 at the top; hours 0 and 12 both map to the top.
            val calendar = FaceTime.calendar(date, env)
            val twelveHourPosition = (calendar.get(Calendar.HOUR_OF_DAY) % 12 +
                (calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND) / 60.0) / 60.0) / 12.0
            return PI * 2.0 * twelveHourPosition - PI / 2.0
        }

        /** TalkBack value: the time first, then the doctrine and the shield percentage. */
        @JvmStatic
        fun accessibilityValue(date: Date, env: FaceEnvironment): String =
            "${FaceTime.formatTime(date, env)}, ${doctrine(FaceTime.calendar(date, env).get(Calendar.MINUTE))}, " +
                "shield ${dayRemainingFraction(date, env).times(100).roundToInt()} percent"

        /**
         * Strength of the gravity-lance pulse during the last ten seconds of the hour; always zero
         * with reduced motion.
         */
        internal fun gravityDischargeStrength(minute: Int, second: Int, secondFraction: Double, reduced: Boolean): Double {
            if (reduced || minute != 59 || second < 50) return 0.0
            // This is half a sine over ten seconds: 0 at :50, 1 at 59:55 and back to 0 at the
            // hour; at 59:52.5 it is about 0.71.
            return sin(((second - 50 + secondFraction) / 10.0).coerceIn(0.0, 1.0) * PI)
        }
    }
}
