/*
 * Holds the unmodifiable, ordered list of four face ids the after-dark dream shows, starting with
 * the sortie face.
 */
package com.norveren.ambienttime;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class GeneratedAfterDarkCatalog {
    static final List<String> FACE_IDS = Collections.unmodifiableList(Arrays.asList(
            "space-rage-sortie",
            "space-rage-convoy",
            "meteor-warp",
            "meteor-bounce"
    ));

    private GeneratedAfterDarkCatalog() {
    }
}
