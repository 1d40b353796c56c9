package push

import android.app.Activity
import android.webkit.WebResourceRequest
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.internal.http.HttpMethod
import java.io.IOException

/**
 * Re-issues a WebView request through OkHttp only to read one response header. The body is not
 * read (a method that needs one sends an empty body) and the response is closed once checked.
 */
internal class WebResourceLoader(private val activity: Activity, private val httpClient: OkHttpClient) {

    internal interface LoadCallback {
        fun onComplete()
    }

    fun load(callback: LoadCallback, request: WebResourceRequest) {
        val okHttpRequest = Request.Builder()
            .url(request.url.toString())
            .method(request.method, if (HttpMethod.requiresRequestBody(request.method)) ByteArray(0).toRequestBody() else null)
            .headers(request.requestHeaders.toHeaders()).build()
        httpClient.newCall(okHttpRequest).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // The callback only fires when the server flags the jurisdiction as not allowed
                if (UNALLOWED_JURISDICTION_HEADER_TRUE == response.headers[UNALLOWED_JURISDICTION_HEADER_KEY]) {
                    postCallback(callback)
                }
                response.close()
            }

            // Network failures are ignored, so the callback never fires for them.
            override fun onFailure(call: Call, e: IOException) = Unit
        })
    }

    /**
     * OkHttp delivers responses off the main thread, so notification is posted to the UI thread.
     */
    private fun postCallback(callback: LoadCallback) {
        activity.runOnUiThread {
            callback.onComplete()
        }
    }

    companion object {
        private const val UNALLOWED_JURISDICTION_HEADER_KEY = "x-unallowed-jurisdiction"
        private val UNALLOWED_JURISDICTION_HEADER_TRUE = true.toString()
    }
}
