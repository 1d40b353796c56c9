/*
 * Request lifecycle states, each with a private integer code.
 */
package messaging

internal enum class RequestState(private val code: Int) {
    CREATED(0),
    STARTED(1),
    SUCCESS(2),
    FAILURE(3)
}
