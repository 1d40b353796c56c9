/*
 * Callbacks a screen receives for visibility changes, cancellation, showing and hiding.
 */
package app.callbacks

interface ScreenCallbacks {
    fun setVisible(visible: Boolean)
    fun onCancel()
    fun onShow()
    fun onHide()
}
