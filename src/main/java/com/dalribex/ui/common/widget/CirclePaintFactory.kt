/*
 * Builds a new dithered, anti-aliased fill-and-stroke Paint on each call, for drawing circles.
 */
package com.dalribex.ui.common.widget

import android.graphics.Paint

internal object CirclePaintFactory : () ->Paint {
    override fun invoke(): Paint {
        return Paint(Paint.DITHER_FLAG).apply {
            style = Paint.Style.FILL_AND_STROKE
            isAntiAlias = true
        }
    }
}
