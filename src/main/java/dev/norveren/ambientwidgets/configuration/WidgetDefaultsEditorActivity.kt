/*
 * Gives the defaults editor its own activity class with all of WidgetConfigurationActivity's
 * behavior.
 */
package dev.norveren.ambientwidgets.configuration

class WidgetDefaultsEditorActivity : WidgetConfigurationActivity()
