/*
 * Pins which web-layer URLs keep hardware back inside the app by calling
 * BackNavigation.shouldHandleInsideApp directly, with no Android runtime involved.
 */
package com.norveren.ambienttime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The routes that hardware back hands to the web layer. */
public class BackNavigationTest {
    @Test
    public void facePagesAndRoutesOtherThanHomeStayInsideTheApp() {
        assertTrue(BackNavigation.shouldHandleInsideApp("https://localhost/faces/binary/index.html"));
        // A query after a non-home hash route does not change the answer.
        assertTrue(BackNavigation.shouldHandleInsideApp("https://localhost/#/settings?x=1"));
        assertTrue(BackNavigation.shouldHandleInsideApp("https://localhost/#settings"));
    }

    @Test
    public void homeBlankAndUnparsableUrlsFallToAndroid() {
        assertFalse(BackNavigation.shouldHandleInsideApp("https://localhost/#/home"));
        // The query is ignored when matching home, so this still goes to Android.
        assertFalse(BackNavigation.shouldHandleInsideApp("https://localhost/#/home?tab=2"));
        assertFalse(BackNavigation.shouldHandleInsideApp("https://localhost/#/"));
        assertFalse(BackNavigation.shouldHandleInsideApp("https://localhost/index.html"));
        assertFalse(BackNavigation.shouldHandleInsideApp(null));
        assertFalse(BackNavigation.shouldHandleInsideApp("  "));
        // The space in the host makes the URL unparsable, and such input must return false rather
        // than throw.
        assertFalse(BackNavigation.shouldHandleInsideApp("https://local host/#/settings"));
    }
}
