/*
 * Declares a single callback that receives text to display.
 */
package app.text

interface TextSink {
    fun display(text : CharSequence)
}
