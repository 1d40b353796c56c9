/*
 * Holds one shared OkHttp client that all requests, web sockets and cancellations go through.
 * Every entry point is synchronized, so the client field is never swapped while another call is
 * using it. The client starts with the timeout interceptor, a 20-second web socket ping,
 * one-minute connect/read/write timeouts and redirect following. enqueueWithPins builds a new
 * client from the current one whenever the parsed pin set differs, and later calls use that most
 * recently built client.
 */
package app.network

import java.util.concurrent.TimeUnit
import logging.Logger
import okhttp3.Callback
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

object OkHttpClientHolder {
    private var client: OkHttpClient = createClient()

    private fun createClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(TimeoutInterceptor())
            .pingInterval(20, TimeUnit.SECONDS)
            .connectTimeout(1, TimeUnit.MINUTES)
            .readTimeout(1, TimeUnit.MINUTES)
            .writeTimeout(1, TimeUnit.MINUTES)
            .followRedirects(true)
            .build()
    }

    @JvmStatic
    @Synchronized
    fun cancelAll2() {
        client.dispatcher.cancelAll()
    }

    @JvmStatic
    @Synchronized
    fun openWebSocket(request: Request, listener: WebSocketListener): WebSocket {
        return client.newWebSocket(request, listener)
    }

    /**
     * Each entry of [keyPairs] is "pattern;pin". The client is only rebuilt when the pins change.
     */
    @JvmStatic
    @Synchronized
    fun enqueueWithPins(request: Request, keyPairs: List<String>, callback: Callback) {
        val pinnerBuilder = CertificatePinner.Builder()

        // "example.com;sha256/x" becomes pattern "example.com" and pin "sha256/x"; entries without
        // exactly one ';', such as "host" or "a;b;c", are dropped silently. An empty list gives a
        // pinner with no pins.
        for (pin in keyPairs) {
            val parts = pin.split(";")
            if (parts.size == 2) {
                pinnerBuilder.add(parts[0], parts[1])
            }
        }

        val newPinner = pinnerBuilder.build()
        val currentPinner = client.certificatePinner

        // Matching pins reuse the existing client instead of building another one on every
        // request.
        if (currentPinner.pins == newPinner.pins) {
            Logger.log("OkHttpClientHolder", "Pinning keys are the same. Skipping building new client.")
        } else {
            // newBuilder keeps the interceptor, timeouts and other settings, changing only the
            // pinner.
            client = client.newBuilder()
                .certificatePinner(newPinner)
                .build()
        }
        // Enqueued on the client as it stands after any swap; the callback runs asynchronously.
        client.newCall(request).enqueue(callback)
    }
}
