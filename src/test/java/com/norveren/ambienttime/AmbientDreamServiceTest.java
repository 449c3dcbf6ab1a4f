package com.norveren.ambienttime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.dreams.DreamService;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import dev.norveren.ambientwidgets.faces.FacePalette;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 8: the "Ambient" screensaver as the dream manager runs it. */
@RunWith(RobolectricTestRunner.class)
// The dream reads System.currentTimeMillis(); instrumenting it puts that call on Robolectric's clock.
@Config(instrumentedPackages = "com.norveren.ambienttime.AmbientDreamService")
public class AmbientDreamServiceTest {
    /** Five-minute slot 5,666,666 (2 mod 8: "binary", then "braun"), 540 ms before a minute starts. */
    static final long T = 1_700_000_039_460L;

    static AmbientDreamService.AmbientDreamView dreamView(DreamService dream) {
        ViewGroup content = dream.getWindow().getDecorView().findViewById(android.R.id.content);
        return (AmbientDreamService.AmbientDreamView) content.getChildAt(0);
    }

    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsTheSlotsFaceOnBlackAndTheNextOneFiveMinutesLater() throws Exception {
        SystemClock.setCurrentTimeMillis(T);
        try (DreamHarness<AmbientDreamService> h = new DreamHarness<>(AmbientDreamService.class)) {
            h.startDreaming();
            assertTrue(h.startedReported);
            AmbientDreamService.AmbientDreamView view = dreamView(h.dream());
            assertEquals(Color.BLACK, ((ColorDrawable) view.getBackground()).getColor());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dream_content_description),
                view.getContentDescription());
            assertNotEquals(0, h.dream().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // binary fills with the phosphor black; braun, the only face drawn on white, comes next
            assertEquals(Color.BLACK, draw(view).getPixel(0, 0));
            // the once-a-second tick notices five minutes on the face within a second
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
            assertEquals(FacePalette.Companion.getBraunWhite().getBackground(), draw(view).getPixel(0, 0));
        }
    }

    /** Records the first translation the view's onDraw applies: the drift. */
    static final class DriftCanvas extends Canvas {
        float[] drift;

        @Override public void translate(float dx, float dy) {
            if (drift == null) drift = new float[] {dx, dy};
            super.translate(dx, dy);
        }
    }

    private static float[] drift(boolean reducedMotion) throws Exception {
        try (DreamHarness<AmbientDreamService> h = new DreamHarness<>(AmbientDreamService.class)) {
            h.startDreaming();
            AmbientDreamService.AmbientDreamView view = dreamView(h.dream());
            assertEquals(reducedMotion, view.usesReducedMotion());
            DriftCanvas canvas = new DriftCanvas();
            view.draw(canvas);
            h.stopDreaming();
            return canvas.drift;
        }
    }

    @Test
    public void driftsByUpToEightPixelsUnlessAnimationsAreOff() throws Exception {
        SystemClock.setCurrentTimeMillis(T);
        float[] moving = drift(false);
        for (float d : moving) assertTrue(d != 0f && Math.abs(d) <= 8f);
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().getContentResolver(),
            Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        assertArrayEquals(new float[] {0f, 0f}, drift(true), 0f);
    }
}
