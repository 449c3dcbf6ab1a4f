/*
 * Dream variant that starts at the first after-dark face, redraws about every 33 ms with
 * continuous motion, and draws the "space-rage-sortie" face with a renderer built from bundled
 * drawables; other faces use the base lookup.
 */
package com.norveren.ambienttime;

import dev.norveren.ambientwidgets.faces.FaceRenderer;
import dev.norveren.ambientwidgets.faces.SpaceRageSortieFaceRenderer;

import java.util.List;

public final class AfterDarkDreamService extends AmbientDreamService {

    static final List<String> AFTER_DARK_FACES = GeneratedAfterDarkCatalog.FACE_IDS;
    private FaceRenderer sortieRenderer;

    @Override
    public void onAttachedToWindow() {
        // Built before super.onAttachedToWindow, so it already exists when the base class creates
        // the view that will ask for it.
        sortieRenderer = SpaceRageSortieFaceRenderer.fromResources(
                getResources(),
                R.drawable.space_rage_sortie_bg,
                R.drawable.space_rage_sortie_earth,
                R.drawable.space_rage_sortie_spritesheet
        );
        super.onAttachedToWindow();
    }

    @Override
    protected List<String> dreamFaces() {
        return AFTER_DARK_FACES;
    }

    @Override
    protected int initialFaceIndex(int count, long nowMs) {
        return firstFaceIndex();
    }

    @Override
    protected FaceRenderer rendererFor(String faceId) {
        // If the renderer was never built, the sortie face falls back to the base lookup.
        if ("space-rage-sortie".equals(faceId) && sortieRenderer != null) {
            return sortieRenderer;
        }
        return super.rendererFor(faceId);
    }

    static int firstFaceIndex() {
        return 0;
    }

    @Override
    protected long frameIntervalMs() {
        // Roughly 30 frames per second; reduced motion still forces the base one-second tick.
        return 33L;
    }

    @Override
    protected boolean usesContinuousMotion() {
        return true;
    }
}
