package util

import android.content.res.Resources
import kotlin.math.roundToInt

/** Converts density-independent pixels with the screen density. */
object DimensionUtils {
    @JvmStatic
    fun dp(value: Int): Int = (value * Resources.getSystem().displayMetrics.density).roundToInt()
}
