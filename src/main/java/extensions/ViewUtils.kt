/*
 * Lets Java and Kotlin callers set a click listener from a function that takes the clicked view.
 */
package extensions

import android.view.View

object ViewUtils {
    @JvmStatic
    fun setOnClickListener(view: View, onClick: (View) -> Unit) = view.setOnClickListener { onClick(it) }
}

fun View.setClickListener(onClick: (View) -> Unit) = setOnClickListener { onClick(it) }
