/*
 * Carries an optional auth failure reason, exception and status code; toString starts with a
 * newline, puts each field on its own line and prints "null" for absent values.
 */
package app.failure

import errors.auth.AuthError

class ErrorInfo(val failureReason: AuthError?, val exception: Exception?, val statusCode: Int?) {

    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("\n")
        builder.append("failureReason: ")
        builder.append(failureReason)
        builder.append(", \n")
        builder.append("exception: ")
        builder.append(exception)
        builder.append(", \n")
        builder.append("statusCode: ")
        builder.append(statusCode)

        return builder.toString()
    }

}
