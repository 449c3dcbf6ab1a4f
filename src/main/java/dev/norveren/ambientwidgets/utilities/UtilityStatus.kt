/*
 * Two-valued status enum, AVAILABLE or UNAVAILABLE; every UtilitySnapshot holds exactly one, since
 * its status is non-null.
 */
package dev.norveren.ambientwidgets.utilities

enum class UtilityStatus {
    AVAILABLE,
    UNAVAILABLE,
}
