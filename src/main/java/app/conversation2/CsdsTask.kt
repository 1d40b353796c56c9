/*
 * Fetches the CSDS domain map for a brand and tells the task listener whether the stored values
 * stayed the same. The endpoint is fixed at construction. execute sends CsdsDomainsRequest and
 * hands the result to AccountResolver.updateCsdsValues. A changed map and a request failure both
 * become onError; only an unchanged map gives onSuccess. MessageListener hears when the run starts
 * and, when the request answers, when it finishes.
 */
package app.conversation2

import session.AccountResolver
import android.content.Context
import app.conversation.MessageListener
import app.request2.CsdsDomainsRequest
import core.Callback2
import javax.net.ssl.SSLPeerUnverifiedException
import logging.Logger
import messaging.ConnectionError
import messaging.ConnectionEvent
import com.dalribex.R

class CsdsTask(context: Context, private val accountsController: AccountResolver, brandId: String) : BaseTask() {
    override fun getTaskName() = "CsdsTask"

    /**
     * Chosen by plain substring match on the constructor's brandId, so any id containing qa or le
     * anywhere in it uses the QA URL.
     */
    private val csdsUrl: String = if (brandId.contains("qa") || brandId.contains("le")) {
        context.resources.getString(R.string.csds_qa_url)
    } else {
        context.resources.getString(R.string.csds_url)
    }

    override fun execute() {
        Logger.debug(TAG, "Running CSDS task...")
        MessageListener.onCsdsStarted()
        // Here brandId is the inherited task property, not the constructor argument; the
        // constructor argument only picks the URL.
        val domains = accountsController.getDomains(brandId)
        CsdsDomainsRequest(csdsUrl, brandId, domains, object : Callback2<HashMap<String, String>, Exception> {
                override fun onError(e: Exception) {
                    //Certificate validation failures are reported as a certificate error
                    if (e is SSLPeerUnverifiedException) {
                        listener.onError(ConnectionEvent.INVALID_CERTIFICATE, ConnectionError.INVALID_CERTIFICATE, e)
                    } else {
                        listener.onError(ConnectionEvent.CSDS, ConnectionError.CSDS, e)
                    }
                }

                override fun onSuccess(data: HashMap<String, String>) {
                    if (accountsController.updateCsdsValues(brandId, data)) {
                        //Changed CSDS values are reported as an error
                        Logger.debug(TAG, "onSuccess: One of the CSDS values had changed. Return error")
                        MessageListener.onCsdsFinished()
                        listener.onError(ConnectionEvent.CSDS, ConnectionError.CSDS, Exception("New CSDS values were set."))
                    } else {
                        MessageListener.onCsdsFinished()
                        listener.onSuccess()
                    }
                }
            }).execute()

    }

    companion object {
        private const val TAG: String = "CsdsTask"
    }
}
