package stubs

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.net.URLDecoder
import java.util.UUID

/**
 * Stand-in for the login/PIN server, which cannot be reached from here. It keeps the PIN hash each
 * user registered and answers from it:
 * - POST pin/register (JSON: sessionToken, pinHash, ...) stores the hash: {"authenticationStatus":"OK"};
 * - POST pin/check answers OK while the user has a PIN, PIN_DELETED otherwise;
 * - POST pin/login (form) with redirectMethod POST answers 302 to go on (or 302 to url?errorCode=
 *   PIN_DELETED with no PIN), with redirectMethod GET answers 302 to the page url with a new
 *   "ssoid" session cookie; a wrong hash gets 200 with the error code in the body.
 */
class PinServer {
    val server = MockWebServer()
    private val pinHashes = HashMap<String, String>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
    }

    fun start(): PinServer = apply { server.start() }
    fun url(): String = server.url("/").toString()
    fun shutdown() = server.shutdown()

    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse {
        val body = request.body.readUtf8()
        return when (request.requestUrl?.encodedPath) {
            "/pin/register" -> JSONObject(body).let { json ->
                val hash = json.optString("pinHash")
                if (hash.isEmpty()) status("INPUT_VALIDATION_ERROR")
                else { pinHashes[json.optString("sessionToken")] = hash; status("OK") }
            }
            "/pin/check" -> status(if (pinHashes.containsKey(JSONObject(body).optString("sessionToken"))) "OK" else "PIN_DELETED")
            "/pin/login" -> login(form(body))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun login(fields: Map<String, String>): MockResponse {
        val page = fields["url"].orEmpty()
        val stored = pinHashes[fields["sessionToken"].orEmpty()]
            ?: return redirect(page.toHttpUrl().newBuilder().addQueryParameter("errorCode", "PIN_DELETED").build().toString())
        if (stored != fields["pinHash"]) {
            return MockResponse().setBody("{\"errorCode\": {\"value\": \"INCORRECT_PIN\"}}")
        }
        return if (fields["redirectMethod"] == "GET") {
            redirect(page).addHeader("Set-Cookie", "ssoid=${UUID.randomUUID()}; Path=/")
        } else {
            redirect(page)
        }
    }

    private fun status(status: String) = MockResponse()
        .setHeader("Content-Type", "application/json").setBody("{\"authenticationStatus\":\"$status\"}")

    private fun redirect(location: String) = MockResponse().setResponseCode(302).setHeader("Location", location)

    private fun form(body: String): Map<String, String> = body.split('&').filter { it.contains('=') }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
}
