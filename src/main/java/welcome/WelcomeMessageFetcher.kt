/*
 * Fetches an engagement-window configuration over HTTP and caches its welcome message in the
 * monitoring facade's welcomeMessageMap under the brand id. fetch builds the URL from the cached
 * monitoring params and the window id, then sends a GetRequest. On success it hands the body to
 * parseResponse, which reads json.welcomeMessage and converts it with parseWelcomeMessage. Request
 * and parse failures are only logged, and nothing is returned to the caller.
 */
package welcome

import messaging.welcome.parseActions
import app.monitoring.MonitoringFacade
import app.monitoring.params.MonitoringParamsCache
import app.tracing.TraceType
import core.Callback2
import errors.codes.ErrorCode
import http.GetRequest
import http.HttpRequest
import app.http2.HttpHandler
import logging.Logger
import model.WelcomeMessage
import org.json.JSONObject

class WelcomeMessageFetcher(
    private val windowId: String,
) {
    /**
     * Read once at construction. If it is null, the URL contains the text null for the domain and
     * brand, and nothing is stored after parsing.
     */
    private var account: MonitoringParamsCache? = MonitoringFacade.monitoring.paramsCache

    /**
     * Recomputed from the current params on every access, so fetch reads it once to make the
     * logged and requested URLs match.
     */
    private val url: String
        get() = String.format(
            "https://%1\$s/api/account/%2\$s/configuration/engagement-window/window-confs/%3\$s?v=1.0",
            account?.acCdnDomain, account?.brandId, windowId
        )

    fun fetch() {
        val url = this.url
        Logger.debug("GetWelcomeMessageRequest", "windowConfig request url: $url")

        val request: HttpRequest =
            GetRequest(url, TraceType.ACCDN_WINDOW_CONFIG_REQ)

        request.setListener(object : Callback2<String, Exception> {
            override fun onError(error: Exception) {
                Logger.error(
                    "GetWelcomeMessageRequest", ErrorCode.ERR_0000016E,
                    "Failed to get windowConf welcome message.", error
                )
            }

            override fun onSuccess(responseBody: String) {
                Logger.debug("GetWelcomeMessageRequest", "windowConfUrl response: $responseBody")
                parseResponse(responseBody)
            }
        })

        HttpHandler.send(request)
    }

    private fun parseResponse(response: String) {
        try {
            val windowConfJson = JSONObject(response).optJSONObject("json")
            val welcomeMessageJson =
                windowConfJson?.optJSONObject("welcomeMessage")

            Logger.debug(
                "GetWelcomeMessageRequest",
                "welcomeMessage: " + welcomeMessageJson.toString()
            )

            val welcomeMessage = if (welcomeMessageJson == null)
                null
            else
                parseWelcomeMessage(welcomeMessageJson)

            // A disabled or missing welcome message still stores null, replacing any earlier entry
            // for this brand.
            if (account?.brandId != null) {
                MonitoringFacade.monitoring.welcomeMessageMap[account?.brandId!!] =
                    welcomeMessage
                Logger.debug(
                    "GetWelcomeMessageRequest",
                    "Stored welcome message ($welcomeMessage) from ccui"
                )
            }

        } catch (e: Exception) {
            Logger.error(
                "GetWelcomeMessageRequest", ErrorCode.ERR_0000016F,
                "Failed to parse configured welcome message.", e
            )
        }
    }

    private fun parseWelcomeMessage(json: JSONObject): WelcomeMessage? {
        // optBoolean defaults to false, so an absent isEnabled key disables the message.
        return if (!json.optBoolean("isEnabled")) {
            null
        } else {
            val welcomeMessage =
                WelcomeMessage(json.optString("text"))
            val frequencyStr = json.optString("whenToPresent", "")
            // Only the exact value EVERY_TIME maps to every conversation. Any other or missing
            // value means the first conversation only.
            welcomeMessage.messageFrequency =
                if ("EVERY_TIME" == frequencyStr) WelcomeMessage.MessageFrequency.EVERY_CONVERSATION else WelcomeMessage.MessageFrequency.FIRST_TIME_CONVERSATION

            val replies = json.optJSONArray("quickReplies")
            welcomeMessage.quickReplies =
                if (replies != null)
                    // A null result from parseActions falls back to an empty list, so quickReplies
                    // is never null here.
                    replies.parseActions() ?: emptyList()
                else
                    emptyList()

            welcomeMessage
        }
    }

}
