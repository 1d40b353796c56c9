/*
 * Checks the certificate chain on each request's connection against a CertificatePinner before the
 * request goes on. The host comes from the request URL and the certificates from the connection's
 * handshake. On a mismatch the failure is logged through reportPinningFailure and the exception
 * rethrown. Otherwise the chain proceeds with the unchanged request.
 */
package pinning

import javax.net.ssl.SSLPeerUnverifiedException
import logging.Logger
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.Response
import util.MessageFormatter

internal class CertificatePinningInterceptor(private val certificatePinner: CertificatePinner) : Interceptor {


    override fun intercept(chain: Interceptor.Chain): Response {
        val hostname = chain.request().url.host
        // Null when the chain has no connection or handshake; orEmpty then hands check an empty
        // list.
        val peerCertificates = chain.connection()?.handshake()?.peerCertificates
        try {
            // Only SSLPeerUnverifiedException is caught; any other exception from check propagates
            // without being logged.
            certificatePinner.check(hostname, peerCertificates.orEmpty())
        } catch (e: SSLPeerUnverifiedException) {
            // A pin mismatch is reported and the request does not proceed.
            reportPinningFailure(chain, e)
            throw e
        }
        return chain.proceed(chain.request())
    }

    /**
     * Reads the host and certificates from the chain again instead of taking them from intercept.
     * Nothing is logged when the exception has no message.
     */
    private fun reportPinningFailure(chain: Interceptor.Chain, e: SSLPeerUnverifiedException) {
        val hostname = chain.request().url.host
        val peerCertificates = chain.connection()?.handshake()?.peerCertificates.orEmpty()

        e.message?.let{

            // Every certificate gets its own key, numbered by its position in the chain, so each
            // certificate's pin is kept.
            val notMatchedTypes = MessageFormatter.format(it,
                peerCertificates.withIndex().associate { (index, certificate) -> "intermediate$index" to CertificatePinner.pin(certificate) })

            val errorMessage = "Certificate pins not matched, domain: $hostname, types: $notMatchedTypes"
            // The host goes to a debug log under the certificate tag, and the full message is
            // logged as an error wrapped in a new Throwable.
            Logger.tag("certificate").debug("host -> $hostname")
            Logger.error(Throwable(errorMessage))
        }
    }
}
