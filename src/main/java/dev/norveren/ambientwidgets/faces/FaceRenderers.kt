package dev.norveren.ambientwidgets.faces

import android.graphics.Canvas
import android.graphics.Paint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FaceRenderers {
    private val renderers: Map<String, FaceRenderer> = mapOf(
        "ascii-globe" to AsciiGlobeFaceRenderer,
        "binary" to BinaryFaceRenderer,
        "braun" to BraunFaceRenderer,
        "cipher" to CipherFaceRenderer,
        "concentric" to ConcentricFaceRenderer,
        "cosmic" to CosmicFaceRenderer,
        "day-arc" to DayArcFaceRenderer,
        "meteor-bounce" to MeteorBounceFaceRenderer,
        "meteor-warp" to MeteorWarpFaceRenderer,
        "moon-track" to MoonTrackFaceRenderer,
        "space-rage-convoy" to SpaceRageConvoyFaceRenderer,
        "spoken" to SpokenFaceRenderer,
        "tide" to TideFaceRenderer,
        "wordclock" to WordClockFaceRenderer,
        // Without its bitmaps; AfterDarkDreamService supplies the one built from resources.
        "space-rage-sortie" to SpaceRageSortieFaceRenderer.fallback,
    )

    /** Faces with no renderer of their own (mandaza, unknown ids) get the generic one. */
    fun forId(faceId: String): FaceRenderer = renderers[faceId] ?: GenericFaceRenderer

    /** The time with the date beneath it, in the palette's colours. */
    private object GenericFaceRenderer : FaceRenderer {
        override fun render(canvas: Canvas, width: Int, height: Int, date: Date, env: FaceEnvironment) {
            val pal = env.palette
            canvas.drawColor(pal.background)
            val minDim = minOf(width, height).toFloat()
            val time = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = pal.text
                textAlign = Paint.Align.CENTER
                textSize = minDim * 0.24f
            }
            val day = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = pal.accent
                textAlign = Paint.Align.CENTER
                textSize = minDim * 0.08f
            }
            // English day and month names, as the other faces draw them, in the face's own zone.
            val dateLine = SimpleDateFormat("EEE d MMM", Locale.US)
                .apply { timeZone = FaceTime.calendar(date, env).timeZone }
                .format(date)
            canvas.drawText(FaceTime.formatTime(date, env), width / 2f, height * 0.52f, time)
            canvas.drawText(dateLine, width / 2f, height * 0.68f, day)
        }
    }
}
