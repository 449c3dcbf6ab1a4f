/*
 * Checks the rule in FaceRenderers.forId. Fifteen ids map to their own renderer objects, with
 * space-rage-sortie mapped to SpaceRageSortieFaceRenderer.fallback, while every other id, unknown
 * ones included, shares one generic renderer. A second test draws four faces into real bitmaps and
 * requires every pair of them to differ.
 */
package dev.norveren.ambientwidgets.faces

import android.graphics.Bitmap
import android.graphics.Canvas
import java.util.Date
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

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
            "spoken" to SpokenFaceRenderer, "tide" to TideFaceRenderer, "wordclock" to WordClockFaceRenderer,
        )
        // assertSame checks identity, so a copy of a renderer object would fail.
        own.forEach { (id, renderer) -> assertSame(id, renderer, FaceRenderers.forId(id)) }

        // mandaza has no own renderer, so it gets the generic one, which must be none of the
        // fifteen.
        val generic = FaceRenderers.forId("mandaza")
        assertTrue(generic !in own.values)
        assertSame(generic, FaceRenderers.forId("no-such-face"))
    }

    /**
     * Native graphics make the canvas produce real pixels, so comparing the bitmaps is meaningful.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun spokenWordclockAndTideEachDrawTheirOwnPicture() {
        // A fixed zone, palette and the instant Date(0) make each picture reproducible from run to
        // run.
        val env = FaceEnvironment(timeZoneId = "Asia/Tokyo", palette = FacePalette.bio)
        val pictures = listOf("mandaza", "spoken", "wordclock", "tide").associateWith { id ->
            Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888).also {
                FaceRenderers.forId(id).render(Canvas(it), 200, 120, Date(0), env)
            }
        }
        // Checking only where a < b visits each unordered pair once: four faces give six
        // comparisons.
        for ((a, first) in pictures) for ((b, second) in pictures) {
            if (a < b) assertFalse("$a and $b draw the same picture", first.sameAs(second))
        }
    }
}
