package dev.norveren.ambientwidgets.faces

import android.graphics.Bitmap
import android.graphics.Canvas
import java.util.Date

object FaceBitmap {
    /** A bitmap of the given size with the face drawn on it. */
    fun render(
        faceId: String,
        widthPixels: Int,
        heightPixels: Int,
        date: Date,
        environment: FaceEnvironment,
    ): Bitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888).also { bitmap ->
        FaceRenderers.forId(faceId).render(Canvas(bitmap), widthPixels, heightPixels, date, environment)
    }
}
