/*
 * The four widget kinds, which decide the stored fields and validation.
 */
package dev.norveren.ambientwidgets.state

enum class WidgetKind { CLOCK, INFORMATION, DIGITAL, ANALOG }
