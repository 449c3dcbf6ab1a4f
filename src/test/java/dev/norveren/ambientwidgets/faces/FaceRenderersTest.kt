package dev.norveren.ambientwidgets.faces

import android.graphics.Bitmap
import android.graphics.Canvas
import java.util.Date
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The face id → renderer rule the widgets and both screensavers draw through. */
@RunWith(RobolectricTestRunner::class)
class FaceRenderersTest {
    @Test
    fun ownRenderersBitmapLessSortieAndOneGenericRendererForTheRest() {
        val own = mapOf(
            "ascii-globe" to AsciiGlobeFaceRenderer, "binary" to BinaryFaceRenderer, "braun" to BraunFaceRenderer,
            "cipher" to CipherFaceRenderer, "concentric" to ConcentricFaceRenderer, "cosmic" to CosmicFaceRenderer,
            "day-arc" to DayArcFaceRenderer, "meteor-bounce" to MeteorBounceFaceRenderer,
            "meteor-warp" to MeteorWarpFaceRenderer, "moon-track" to MoonTrackFaceRenderer,
            "space-rage-convoy" to SpaceRageConvoyFaceRenderer,
            "space-rage-sortie" to SpaceRageSortieFaceRenderer.fallback,
        )
        own.forEach { (id, renderer) -> assertSame(id, renderer, FaceRenderers.forId(id)) }

        val generic = FaceRenderers.forId("spoken")
        assertTrue(generic !in own.values)
        for (id in listOf("wordclock", "tide", "mandaza", "no-such-face")) assertSame(id, generic, FaceRenderers.forId(id))
        // draws the time and date line without throwing
        generic.render(Canvas(Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888)), 200, 120, Date(0),
            FaceEnvironment(timeZoneId = "Asia/Tokyo", palette = FacePalette.bio))
    }
}
