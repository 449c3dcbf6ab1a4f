/*
 * Decides whether a back press on a WebView URL belongs to the web app. It returns true for a path
 * containing /faces/ or a hash route other than home, and false for null, blank or unparsable
 * URLs.
 */
package com.norveren.ambienttime;

import java.net.URI;
import java.net.URISyntaxException;

final class BackNavigation {
    private BackNavigation() {
    }

    static boolean shouldHandleInsideApp(String rawUrl) {
        if (rawUrl == null || rawUrl.isBlank()) {
            return false;
        }
        try {
            final URI uri = new URI(rawUrl);
            final String path = uri.getPath();
            if (path != null && path.contains("/faces/")) {
                return true;
            }
            final String fragment = uri.getFragment();
            if (fragment == null) {
                return false;
            }
            // E.g. fragment "/faces/braun?x=1" becomes "faces/braun", while "/home?tab=2" becomes
            // "home", which returns false.
            final String fragmentPath = fragment
                    .replaceFirst("^/?", "")
                    .split("\\?", 2)[0];
            // An empty fragment, as in a URL ending in #, is not handled in the app.
            return !fragmentPath.isBlank() && !fragmentPath.equals("home");
        } catch (URISyntaxException error) {
            return false;
        }
    }
}
