// Stand-in of the site's start services (jurisdiction check, update configuration, first page) for tests and the start.
package stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress

/**
 * One HTTP server on 127.0.0.1 (the app's preferences PREF_JURISDICTION_URL and
 * PREF_UPDATE_CONFIG_URL point at it):
 * - GET /jurisdiction: the jurisdiction of the country the caller's address is in ([countryOf],
 *   set with [locate]; unknown addresses are in GB), as
 *   {"jurisdictionUri":{scheme,authority,path},"userContext":{countryCode,jurisdiction}}, the URI
 *   being this server's page for that jurisdiction; while [jurisdictionDown] it answers 503.
 * - GET /update/config.json?versionCode=N: {"flavors":[{applicationId}]}, the apps whose minimum
 *   version ([requireVersion]) is above N.
 * - GET /{jurisdiction}/exchange: the site's first page for that jurisdiction, flagged with
 *   `x-unallowed-jurisdiction: true` when the caller's country is served by another jurisdiction.
 */
class SiteStandIn : AutoCloseable {
    private val server = MockWebServer()
    private val countries = mutableMapOf<String, String>()
    private val minimumVersions = mutableMapOf<String, Long>()
    @Volatile var jurisdictionDown = false

    /** Countries and the jurisdiction that serves each; any other country is served by "com". */
    private val jurisdictions = mapOf("GB" to "com", "IT" to "it", "ES" to "es", "BR" to "bet.br")

    fun start(): SiteStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = route(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun url(path: String): String = server.url(path).toString()

    @Synchronized fun locate(address: String, country: String) { countries[address] = country }

    @Synchronized fun requireVersion(applicationId: String, minimum: Long) { minimumVersions[applicationId] = minimum }

    @Synchronized fun countryOf(address: String): String = countries[address] ?: "GB"

    override fun close() = server.shutdown()

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl ?: return MockResponse().setResponseCode(400)
        val segments = url.pathSegments
        return when {
            r.method == "GET" && url.encodedPath == "/jurisdiction" ->
                if (jurisdictionDown) MockResponse().setResponseCode(503) else jurisdiction(r.requestUrl!!.host, r.remoteAddress())
            r.method == "GET" && url.encodedPath == "/update/config.json" -> updateConfig(url.queryParameter("versionCode")?.toLongOrNull() ?: 0)
            r.method == "GET" && segments.size == 2 && segments[1] == "exchange" && segments[0] in jurisdictions.values ->
                MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body>Exchange (${segments[0]})</body></html>")
                    .apply { if ((jurisdictions[countryOf(r.remoteAddress())] ?: "com") != segments[0]) setHeader("x-unallowed-jurisdiction", "true") }
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** The caller's address: a proxy's X-Forwarded-For, else this machine (every caller is local). */
    private fun RecordedRequest.remoteAddress(): String = getHeader("X-Forwarded-For") ?: "127.0.0.1"

    private fun jurisdiction(host: String, caller: String): MockResponse {
        val country = countryOf(caller)
        val jurisdiction = jurisdictions[country] ?: "com"
        val body = JSONObject()
            .put("jurisdictionUri", JSONObject().put("scheme", "http").put("authority", "$host:${server.port}").put("path", "/$jurisdiction/exchange"))
            .put("userContext", JSONObject().put("countryCode", country).put("jurisdiction", jurisdiction.uppercase()))
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    }

    @Synchronized
    private fun updateConfig(versionCode: Long): MockResponse {
        val flavors = JSONArray()
        minimumVersions.filter { it.value > versionCode }.keys.forEach { flavors.put(JSONObject().put("applicationId", it)) }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(JSONObject().put("flavors", flavors).toString())
    }
}
