/*
 * Runs a non-interactive, full-screen, dimmed screensaver that shows one clock face at a time from
 * an overridable list. onAttachedToWindow builds the view and picks the starting face,
 * onDreamingStarted starts a self-rescheduling tick on the main looper, and the stop and detach
 * callbacks cancel it. Each tick moves to the next face once five minutes have passed, updates the
 * view's face id and accessibility text, and asks for a redraw. onDraw gets the face's renderer
 * from rendererFor and shifts the drawing along a slow sine path. Subclasses can replace the list,
 * start index, renderer, frame interval and motion flag.
 */
package com.norveren.ambienttime;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.dreams.DreamService;
import android.view.View;
import android.view.WindowManager;

import dev.norveren.ambientwidgets.faces.FaceEnvironment;
import dev.norveren.ambientwidgets.faces.FacePalette;
import dev.norveren.ambientwidgets.faces.FaceRenderer;
import dev.norveren.ambientwidgets.faces.FaceRenderers;
import dev.norveren.ambientwidgets.faces.SpaceRageSortieFaceRenderer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Fullscreen, black-background dream that shows one clock face at a time,
 * rotating to the next face every five minutes and drifting the drawing by
 * a few pixels unless reduced motion is active.
 */
public class AmbientDreamService extends DreamService {

    /** The default dream catalog. */
    static final List<String> DREAM_FACES = Collections.unmodifiableList(Arrays.asList(
            "spoken", "wordclock", "binary", "braun",
            "moon-track", "day-arc", "cosmic", "concentric"
    ));

    private static final long TICK_MS = 1_000L;
    private static final long FACE_ROTATE_MS = 300_000L;
    private static final float DRIFT_PX = 8f;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AmbientDreamView dreamView;
    private int faceIndex;
    private long faceStartedAtMs;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The view is cleared on detach, so a tick that runs afterwards returns without
            // rescheduling.
            if (dreamView == null) return;
            long now = System.currentTimeMillis();
            List<String> dreamFaces = dreamFaces();
            // Rotation is measured in wall-clock time, so a face lasts at least FACE_ROTATE_MS
            // whatever the frame interval; e.g. at index 7 of 8 faces the next index wraps to 0.
            if (now - faceStartedAtMs >= FACE_ROTATE_MS) {
                faceIndex = (faceIndex + 1) % dreamFaces.size();
                faceStartedAtMs = now;
            }
            dreamView.setFaceId(dreamFaces.get(faceIndex), new Date(now));
            dreamView.invalidate();
            // Reschedules itself; with reduced motion the delay is one second whatever interval
            // the subclass requests.
            handler.postDelayed(this, effectiveFrameIntervalMs(dreamView.usesReducedMotion(), frameIntervalMs()));
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The dream ignores touches, hides the system bars and asks for a dimmed screen.
        setInteractive(false);
        setFullscreen(true);
        setScreenBright(false);

        List<String> dreamFaces = dreamFaces();
        dreamView = new AmbientDreamView(this, usesContinuousMotion());
        long now = System.currentTimeMillis();
        // The start index is chosen before the first setFaceId, so the view shows the right face
        // on its first draw.
        faceIndex = initialFaceIndex(dreamFaces.size(), now);
        // Starting the rotation clock here gives the first face a full five minutes.
        faceStartedAtMs = now;
        dreamView.setFaceId(dreamFaces.get(faceIndex), new Date(now));
        setContentView(dreamView);

        // keep the panel lit while the dream owns the screen
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().setAttributes(attrs);
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        // drop any pending tick before starting a fresh one
        handler.removeCallbacks(tick);
        // Posting instead of calling directly runs the first tick on the next pass of the main
        // loop.
        handler.post(tick);
    }

    @Override
    public void onDreamingStopped() {
        // Cancels the tick before the base class stops, so no redraw is scheduled after dreaming
        // ends.
        handler.removeCallbacks(tick);
        super.onDreamingStopped();
    }

    @Override
    public void onDetachedFromWindow() {
        handler.removeCallbacks(tick);
        // Clearing the view makes any tick that is still queued return early.
        dreamView = null;
        super.onDetachedFromWindow();
    }

    protected List<String> dreamFaces() {
        return DREAM_FACES;
    }

    protected int initialFaceIndex(int faceCount, long nowMs) {
        // Picks the face by five-minute slot since the epoch; e.g. nowMs 1,000,000 is slot 3,
        // giving index 3 of 8. A faceCount of zero throws ArithmeticException.
        return (int) ((nowMs / FACE_ROTATE_MS) % faceCount);
    }

    protected FaceRenderer rendererFor(String faceId) {
        return FaceRenderers.INSTANCE.forId(faceId);
    }

    /**
     * E.g. a requested 33 ms becomes 1000 ms when reduceMotion is true.
     */
    static long effectiveFrameIntervalMs(boolean reduceMotion, long requestedMs) {
        return reduceMotion ? TICK_MS : requestedMs;
    }

    protected long frameIntervalMs() {
        return TICK_MS;
    }

    protected boolean usesContinuousMotion() {
        return false;
    }

    /** Draws the current face with a slow drift. */
    static final class AmbientDreamView extends View {
        private final AmbientDreamService service;
        /**
         * Default used until the service calls setFaceId.
         */
        private String faceId = DREAM_FACES.get(0);
        private final FaceEnvironment env;

        AmbientDreamView(AmbientDreamService context, boolean continuousMotion) {
            super(context);
            service = context;
            // Reduced motion means an animator duration scale of exactly zero; an unset scale
            // reads as 1. The setting is read once, at construction.
            boolean reduceMotion = Settings.Global.getFloat(
                    context.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f
            ) == 0f;
            this.reducedMotion = reduceMotion;
            // The fifth argument is true when the subclass wants no continuous motion or system
            // animations are off.
            env = new FaceEnvironment(
                    false,
                    true,
                    null,
                    null,
                    !continuousMotion || reduceMotion,
                    FacePalette.Companion.getPhosphor()
            );
            setBackgroundColor(Color.BLACK); // pure black background
            setContentDescription(context.getString(R.string.dream_content_description));
            setFocusable(true);
        }

        void setFaceId(String faceId, Date date) {
            this.faceId = faceId;
            // Only the sortie face gets a time-dependent description built from the date and
            // environment. Other faces use the generic string resource.
            if ("space-rage-sortie".equals(faceId)) {
                setContentDescription("Space Rage Sortie clock, " + SpaceRageSortieFaceRenderer.accessibilityValue(date, env));
            } else {
                setContentDescription(service.getString(R.string.dream_content_description));
            }
        }

        private final boolean reducedMotion;

        boolean usesReducedMotion() {
            return reducedMotion;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Clamped to 1 so a renderer is never handed a zero size before layout.
            int w = Math.max(getWidth(), 1);
            int h = Math.max(getHeight(), 1);
            // The phase advances one radian every 40 s. dx follows sin and dy a slower cosine,
            // each within ±8 px; e.g. at phase 0 the offset is (0, 8).
            double slow = System.currentTimeMillis() / 40_000.0; // slow drift phase
            float dx = reducedMotion ? 0f : (float) (Math.sin(slow) * DRIFT_PX);
            float dy = reducedMotion ? 0f : (float) (Math.cos(slow * 0.7) * DRIFT_PX);

            // Repainted black on every frame, and restore undoes the translate, so the offset
            // never accumulates.
            canvas.drawColor(Color.BLACK);
            canvas.save();
            canvas.translate(dx, dy);
            // Draws with a fresh Date, not the one passed to setFaceId.
            service.rendererFor(faceId).render(canvas, w, h, new Date(), env);
            canvas.restore();
        }
    }
}
