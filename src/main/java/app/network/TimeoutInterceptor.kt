/*
 * Lets a single request override the client's connect, read and write timeouts with an
 * "LP-timeout" header holding milliseconds, then strips that header before passing the request
 * down the chain.
 */
package app.network

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class TimeoutInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A missing or non-integer value such as "abc" or "1.5" gives null and keeps the client's
        // timeouts; "5000" sets all three to five seconds.
        val timeoutMillis = request.header("LP-timeout")?.toIntOrNull()

        val newChain = timeoutMillis?.let { timeout ->
            chain.withConnectTimeout(timeout, TimeUnit.MILLISECONDS)
                .withReadTimeout(timeout, TimeUnit.MILLISECONDS)
                .withWriteTimeout(timeout, TimeUnit.MILLISECONDS)
        } ?: chain

        // Removed in both cases, so the header never goes past this interceptor.
        val cleanUpRequest = removeTimeoutHeader(request, "LP-timeout")

        return newChain.proceed(cleanUpRequest)
    }

    private fun removeTimeoutHeader(request: Request, header: String): Request {
        return request.newBuilder()
            .removeHeader(header)
            .build()
    }
}
