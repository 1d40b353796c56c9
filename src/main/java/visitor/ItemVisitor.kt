/*
 * Declares one visit overload per action type; the compiler picks the overload from the argument's
 * static type.
 */
package visitor

import message.DatePickerAction
import message.LocationItem
import message.TextItem
import message.UriItem

/** Handles each kind of structured-content action. */
interface ItemVisitor {
    fun visit(item: TextItem)
    fun visit(item: UriItem)
    fun visit(item: LocationItem)
    fun visit(item: DatePickerAction)
}
