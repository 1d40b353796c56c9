/*
 * Command base holding a mutable call listener that starts as null.
 */
package app.call

import core.CallListener
import core.Command

internal abstract class CallListenerHolder : Command {
    var listener: CallListener? = null
}
