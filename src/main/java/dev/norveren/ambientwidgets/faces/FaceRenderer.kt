package dev.norveren.ambientwidgets.faces

import android.graphics.Canvas
import java.util.Date

/** Draws one clock face onto a canvas of the given size for the given moment. */
interface FaceRenderer {
    fun render(canvas: Canvas, width: Int, height: Int, date: Date, env: FaceEnvironment)
}
