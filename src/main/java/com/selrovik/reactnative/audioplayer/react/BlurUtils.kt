/*
 * Makes a new blurred drawable from any drawable and puts the source drawable's bounds back
 * afterwards, so the source still draws where it did.
 */
package com.selrovik.reactnative.audioplayer.react

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import kotlin.math.max

object BlurUtils {
    /**
     * Blurs a drawable: it is drawn shrunk by [radius] and stretched back to its size with
     * filtering, so each pixel spreads over about radius pixels.
     */
    fun blur(drawable: Drawable, radius: Double): Drawable {
        // Radius 4 on a 400×300 drawable gives a 100×75 bitmap; the floor of 1 keeps each side
        // above 0, which createBitmap rejects.
        val width = max(1, (drawable.intrinsicWidth / radius).toInt())
        val height = max(1, (drawable.intrinsicHeight / radius).toInt())
        val small = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val bounds = drawable.copyBounds()
        drawable.setBounds(0, 0, width, height)
        drawable.draw(Canvas(small))
        drawable.bounds = bounds
        return BitmapDrawable(null, small).apply { isFilterBitmap = true }
    }
}
