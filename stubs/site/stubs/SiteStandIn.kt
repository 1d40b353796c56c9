// Stand-in of the site's start services (jurisdiction check, update configuration, first page) for tests and the start.
package stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import stubs.messaging.MessagingStandIn
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.util.Base64
import java.util.UUID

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
 * - GET /oauth/authorize (the page's OAuth request, on the loaded page's host): for a session it issued ([logIn]), sent as
 *   the "ssoid" cookie, {"status":"SUCCESS","token"} with the user's messaging token (an unsigned JWT, the user its
 *   subject); any other cookie is refused, {"status":"ERROR","errorCode":[refusal]}. [authorizations] counts them.
 * And, once [serveGames] is called, the games assets host [ASSETS_HOST] over HTTPS on a second server that this
 * JVM reaches as its HTTPS proxy (https.proxyHost/https.proxyPort): CONNECT opens a tunnel to this server itself
 * (its certificate names no other host the JVM would reach through the proxy), which answers
 * GET /games-native/sportsbookWrapper/android/miniGamesConfig.json with the config it holds.
 */
class SiteStandIn : AutoCloseable {
    private val server = MockWebServer()
    private val countries = mutableMapOf<String, String>()
    private val minimumVersions = mutableMapOf<String, Long>()
    @Volatile var jurisdictionDown = false
    private var assets: MockWebServer? = null
    @Volatile private var gamesConfig = ""
    private val sessions = mutableMapOf<String, String>()
    /** The error code of a refused authorization. */
    @Volatile var refusal = "UNAUTHORIZED_CUSTOMER"
    @Volatile var authorizations = 0
        private set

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

    /** Logs [user] in: the new session's token, which the site sets as the "ssoid" cookie. */
    @Synchronized fun logIn(user: String): String = UUID.randomUUID().toString().also { sessions[it] = user }

    @Synchronized fun countryOf(address: String): String = countries[address] ?: "GB"

    /** Holds [config] as the games configuration and opens the assets host (see the class comment). */
    @Synchronized fun serveGames(config: String) {
        gamesConfig = config
        if (assets != null) return
        val https = MockWebServer()
        https.useHttps(HandshakeCertificates.Builder().heldCertificate(MessagingStandIn.certificate).build().sslSocketFactory(), true)
        https.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when {
                request.method == "CONNECT" -> MockResponse()
                request.method == "GET" && request.requestUrl?.encodedPath == "/games-native/sportsbookWrapper/android/miniGamesConfig.json" ->
                    MockResponse().setHeader("Content-Type", "application/json").setBody(gamesConfig)
                else -> MockResponse().setResponseCode(404)
            }
            override fun peek() = MockResponse().apply { socketPolicy = SocketPolicy.UPGRADE_TO_SSL_AT_END }
        }
        https.start(InetAddress.getByName("127.0.0.1"), 0)
        assets = https
        MessagingStandIn.trustInThisJvm()
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", https.port.toString())
    }

    override fun close() {
        server.shutdown()
        assets?.shutdown()
        System.clearProperty("https.proxyHost")
    }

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
            r.method == "GET" && url.encodedPath == "/oauth/authorize" -> authorize(r.getHeader("Cookie"))
            else -> MockResponse().setResponseCode(404)
        }
    }

    @Synchronized
    private fun authorize(cookie: String?): MockResponse {
        authorizations++
        val user = cookie?.split(";")?.map { it.trim() }?.firstOrNull { it.startsWith("ssoid=") }?.let { sessions[it.substringAfter('=')] }
        val body = if (user == null) JSONObject().put("status", "ERROR").put("errorCode", refusal)
            else JSONObject().put("status", "SUCCESS").put("token", listOf("""{"alg":"none"}""", JSONObject().put("sub", user).toString())
                .joinToString(".", postfix = ".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) })
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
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

    companion object {
        /** The games assets host of the site's default page (its jurisdiction, the authority's last label, is "example"). */
        const val ASSETS_HOST = "assets.wagering.example.example"
    }
}
