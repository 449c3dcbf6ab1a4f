/*
 * Declares an empty public final class with no members.
 */
package com.norveren.ambienttime;

public final class BackNavigation$$ExternalSyntheticBackport0 {
}
