package com.norveren.ambienttime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import dev.norveren.ambientwidgets.faces.FaceEnvironment;
import dev.norveren.ambientwidgets.faces.FacePalette;
import dev.norveren.ambientwidgets.faces.FaceRenderers;
import dev.norveren.ambientwidgets.faces.SpaceRageSortieFaceRenderer;
import java.time.Duration;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystem;

/** Job 9: the "After Dark" screensaver as the dream manager runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.norveren.ambienttime.AmbientDreamService")
public class AfterDarkDreamServiceTest {
    /** The minute that starts 540 ms after AmbientDreamServiceTest.T (slot 2 of 4, which After Dark ignores). */
    private static final long MINUTE = AmbientDreamServiceTest.T + 540;
    private static final int SPRITE_SHEET_COLOUR = 0xFFF5B441; // the placeholder sheet is solid #F5B441

    private static String spoken(long ms) {
        return "Space Rage Sortie clock, "
            + SpaceRageSortieFaceRenderer.accessibilityValue(new Date(ms), new FaceEnvironment());
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the dream and idles to 1 ms before MINUTE; returns the dream view. */
    private static View startBeforeMinute(DreamHarness<AfterDarkDreamService> h) throws Exception {
        SystemClock.setCurrentTimeMillis(AmbientDreamServiceTest.T);
        h.startDreaming();
        idleFor(MINUTE - 1 - ShadowSystem.currentTimeMillis());
        View view = AmbientDreamServiceTest.dreamView(h.dream());
        assertEquals(spoken(MINUTE - 1), view.getContentDescription().toString());
        return view;
    }

    private static int sheetPixels(Bitmap bitmap) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) == SPRITE_SHEET_COLOUR) n++;
        return n;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startsOnSortieWithItsBitmapsAndRedrawsWithin33Ms() throws Exception {
        try (DreamHarness<AfterDarkDreamService> h = new DreamHarness<>(AfterDarkDreamService.class)) {
            View view = startBeforeMinute(h);
            idleFor(33); // a 33 ms frame lands in [MINUTE, MINUTE + 32]
            assertEquals(spoken(MINUTE), view.getContentDescription().toString());

            Bitmap dream = AmbientDreamServiceTest.draw(view);
            Bitmap fallback = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            FaceRenderers.INSTANCE.forId("space-rage-sortie").render(new Canvas(fallback), view.getWidth(),
                view.getHeight(), new Date(), new FaceEnvironment(false, true, null, null, false,
                    FacePalette.Companion.getPhosphor()));
            int drawn = sheetPixels(dream);
            int withoutBitmaps = sheetPixels(fallback);
            assertTrue("sprite pixels " + drawn + " vs " + withoutBitmaps, drawn > 1000 && withoutBitmaps < 100);
        }
    }

    @Test
    public void reducedMotionTicksOncePerSecondAndTheNextFaceFollowsAfterFiveMinutes() throws Exception {
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().getContentResolver(),
            Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        try (DreamHarness<AfterDarkDreamService> h = new DreamHarness<>(AfterDarkDreamService.class)) {
            View view = startBeforeMinute(h);
            idleFor(33);
            assertEquals(spoken(MINUTE - 1), view.getContentDescription().toString());
            idleFor(1000);
            assertEquals(spoken(MINUTE), view.getContentDescription().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            // space-rage-convoy shares the generic description
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dream_content_description),
                view.getContentDescription());
        }
    }
}
