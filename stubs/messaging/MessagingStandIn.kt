// Stand-in of the messaging service (discovery, config, IDP, socket, pusher, files, engagement, OTLP) for tests and the start.
package stubs.messaging

import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import stubs.SiteStandIn
import org.json.JSONArray
import org.json.JSONObject

/**
 * One HTTPS server on 127.0.0.1 that plays every service the messaging SDK reaches. The SDK builds
 * `https://%s/...` from host-only values, so every CSDS base URI is this server's "127.0.0.1:port",
 * and a client trusts it through [clientCertificates].
 *
 * HTTP (acc = account id):
 * - GET /csdr/account/{acc}/service[/{name}]/baseURI.json: {"baseURIs":[{service,baseURI}]} or one
 *   {service,baseURI}; an account not in [accounts] gets an empty list ("Brand not found").
 * - GET /mobile/configuration/androidConfig.json; GET /lptag/api/account/{acc}/configuration/...;
 *   GET /api/account/{acc}/configuration/setting/accountproperties, .../le-users/users/{agentId},
 *   .../le-connectors/all-connectors, .../engagement-window/window-confs/{windowId}.
 * - POST /api/account/{acc}/authenticate (IDP), POST .../engagement (403 while [monitoring] is off;
 *   names [engagementWindow] as the engagement's windowId;
 *   a bearer token must be one it issued), POST .../events,
 *   POST .../push (register/unregister), GET .../push/unread, POST .../push/read, POST .../push/clear.
 * - GET /messaging_history/api/account/{acc}/conversations/{consumer/metadata|conversation/content}/search,
 *   .../consumer/file-sharing; PUT/GET /storage/{acc}/{file}; POST /v1/traces (OTLP/HTTP JSON).
 *
 * Socket (any upgrade request, header "Authorization: jwt {token}"): JSON text frames.
 * Request {"kind":"req","id","type","body"}; response {"kind":"resp","reqId","code","body"};
 * notification {"kind":"notification","type","body"}. Request types: GetClock, SubscribeExConversations,
 * RequestConversation, CloseConversation, CloseDialog, EndCall, UpdateConversationTtr,
 * UpdateConversationField, ConnectDialog, ms.SubscribeMessagingEvents, PublishEvent, GenerateUploadUrl,
 * GenerateDownloadUrl, GenerateFormToken. Notifications: cqm.ExConversationChangeNotification {brandId, changes:[conversation]},
 * ms.MessagingEventNotification {changes:[change]} (a chat state change has no sequence).
 */
class MessagingStandIn(vararg accounts: String) : AutoCloseable {
    /** Accounts CSDS knows; empty means every account. */
    val accounts: Set<String> = accounts.toSet()

    private val server = MockWebServer()

    /** What an OkHttp client needs to trust this server: its sslSocketFactory() and trustManager. */
    val clientCertificates: HandshakeCertificates =
        HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()

    /** The value of every CSDS base URI, and of the csds_url string: host and port, no scheme. */
    val host: String get() = "127.0.0.1:${server.port}"

    // Settings the HTTP answers are built from; tests may change them.
    @Volatile var minSdkVersion = "1.0.0"
    @Volatile var photoSharing = true
    @Volatile var autoMessages = false
    /** Whether the engagement service serves the accounts; when off it refuses every engagement request. */
    @Volatile var monitoring = true
    /** Whether the IDP refuses (401) every auth code, as for a code it didn't issue. */
    @Volatile var refusingCodes = false
    /** The percentage of traces the SDK samples: the path of the otelDomainConsumerSdk base URI. */
    @Volatile var traceSampling = 100
    val siteSettings = LinkedHashMap<String, Any>()

    /** What the service received and keeps: socket frames, OTLP spans, event-manager events. */
    val frames = CopyOnWriteArrayList<JSONObject>()
    /** The accounts the domain discovery was asked about, in order. */
    val lookups = CopyOnWriteArrayList<String>()
    val spans = CopyOnWriteArrayList<JSONObject>()
    val events = CopyOnWriteArrayList<JSONObject>()
    /** Push registrations by consumer id (the register body). */
    val pushRegistrations = LinkedHashMap<String, JSONObject>()
    /** The pusher calls received, as "METHOD last-path-segment". */
    val pushCalls = CopyOnWriteArrayList<String>()
    val files = LinkedHashMap<String, ByteArray>()

    /** A call's dialog is a COBROWSE channel one, its [metaData] the call's page and mode. */
    private class Dialog(val id: String, val conversationId: String, val type: String, val channel: String = "MESSAGING", val metaData: JSONObject? = null) {
        var state = "OPEN"
        var agentId: String? = null
        val start = now()
        var end = -1L
        var closeReason: String? = null
        /** Stored changes; the index is the sequence. */
        val changes = ArrayList<JSONObject>()
        val subscribers = LinkedHashSet<Conn>()
        var readByAgent = -1
        var readByConsumer = -1
        /** The pusher's own count: only a read acknowledgement to the pusher moves it, not the socket's READ. */
        var pushReadByConsumer = -1
    }

    private class Conversation(val id: String, val account: String, var consumerId: String, val requestId: Long = -1) {
        var state = "OPEN"
        var ttrType = "NORMAL"
        val start = now()
        var end = -1L
        var closeReason: String? = null
        val participants = LinkedHashMap<String, String>()
        val dialogs = ArrayList<Dialog>()
        fun openDialog() = dialogs.lastOrNull { it.state == "OPEN" && it.channel == "MESSAGING" }
    }

    private val conversations = LinkedHashMap<String, Conversation>()
    private val connections = LinkedHashSet<Conn>()
    private val connectors = JSONArray()
    private val agents = LinkedHashMap<String, JSONObject>()
    /** Secure-form submission ids handed out, with their invitation ids. */
    val formTokens = LinkedHashMap<String, String>()
    private val welcomeMessages = LinkedHashMap<String, JSONObject>()
    private val key = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "HmacSHA256")
    private var tokenGeneration = 0
    private var counter = 0

    fun start(port: Int = 0): MessagingStandIn {
        trustInThisJvm()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                synchronized(this@MessagingStandIn) { route(request) }
            } catch (e: Exception) {
                json(400, JSONObject().put("message", e.toString()))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    override fun close() = server.shutdown()


    // ---- HTTP ----

    private fun route(r: RecordedRequest): MockResponse {
        if (r.getHeader("Upgrade").equals("websocket", true)) return upgrade(r)
        val url = r.requestUrl!!
        val path = url.encodedPath
        val seg = url.pathSegments
        val acc = seg.indexOf("account").let { if (it >= 0 && it + 1 < seg.size) seg[it + 1] else "" }
        val bytes = r.body.readByteArray()
        val text = String(bytes)
        val caller = claims(bearer(r.getHeader("Authorization")))
        return when {
            path.startsWith("/csdr/") -> csds(acc, seg)
            path.startsWith("/storage/") -> storage(r.method!!, path, url.queryParameter("temp_url_sig"), url.queryParameter("temp_url_expires"), bytes)
            path.startsWith("/messaging_history/") -> history(url, caller ?: return unauthorized())
            path == "/v1/traces" -> traces(JSONObject(text))
            path == "/mobile/configuration/androidConfig.json" ->
                json(200, JSONObject().put("android_SDK_min_version", minSdkVersion).put("enablePhotoSharing", photoSharing))
            path.startsWith("/lptag/") -> json(200, JSONObject().put("features", JSONObject().put("Messaging.Auto_Messages", autoMessages)))
            path.endsWith("/configuration/setting/accountproperties") -> json(200, JSONObject(siteSettings as Map<*, *>))
            "le-users" in seg -> agents[seg.last()]?.let { json(200, it) } ?: json(404, JSONObject().put("message", "No such user"))
            path.endsWith("/le-connectors/all-connectors") -> json(200, connectors)
            "window-confs" in seg -> json(200, JSONObject().put("json", welcomeMessages[seg.last()]?.let { JSONObject().put("welcomeMessage", it) } ?: JSONObject()))
            path.endsWith("/authenticate") -> authenticate(acc, JSONObject(text.ifEmpty { "{}" }))
            path.endsWith("/engagement") -> if (r.getHeader("Authorization") != null && caller == null) unauthorized()
                else engagement(acc, caller, JSONObject(text.ifEmpty { "{}" }))
            path.endsWith("/events") -> if (caller == null) unauthorized() else {
                JSONArray(text).let { a -> for (i in 0 until a.length()) events += a.getJSONObject(i).put("consumerId", caller.getString("sub")) }
                json(200, JSONObject().put("accepted", JSONArray(text).length()))
            }
            "push" in seg -> pusher(seg.last(), r.method!!, caller, text)
            else -> json(404, JSONObject().put("message", "No route for ${r.method} $path"))
        }
    }

    private fun csds(acc: String, seg: List<String>): MockResponse {
        lookups += acc
        fun uri(name: String) = JSONObject().put("service", name).put("baseURI", if (name == "otelDomainConsumerSdk") "$host/$traceSampling" else host)
        if (accounts.isNotEmpty() && acc !in accounts) return json(200, JSONObject().put("baseURIs", JSONArray()))
        val asked = seg[seg.indexOf("service") + 1]
        if (asked != "baseURI.json") return json(200, uri(asked))
        return json(200, JSONObject().put("baseURIs", JSONArray(SERVICES.map { uri(it) })))
    }

    /** The identity is the host's JWT subject, the auth code, the user id, or the device id, in that order. */
    private fun authenticate(acc: String, body: JSONObject): MockResponse {
        val identity = body.optString("jwt").takeIf { it.isNotEmpty() }?.let { payloadOf(it)?.optString("sub") }
            ?: body.optString("authCode").ifEmpty { null }?.also { if (refusingCodes) return json(401, JSONObject().put("message", "Unknown code")) }
            ?: body.optString("userId").ifEmpty { null }
            ?: claims(body.optString("token"))?.let { return json(200, issue(acc, it.getString("sub"))) }
            ?: body.optString("deviceId").ifEmpty { null }
            ?: return json(401, JSONObject().put("message", "No identity in the request"))
        return json(200, issue(acc, "c" + sha256("$acc:$identity").take(16)))
    }

    private fun issue(acc: String, consumerId: String): JSONObject {
        val now = System.currentTimeMillis() / 1000
        val header = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64(JSONObject().put("sub", consumerId).put("acc", acc).put("iat", now).put("exp", now + 3600)
            .put("gen", tokenGeneration).put("jti", ++counter).toString().toByteArray())
        return JSONObject().put("token", "$header.$payload.${sign("$header.$payload")}").put("consumerId", consumerId)
    }

    /**
     * Visitor from the consumer (signed in) or the identities sent, session kept when sent; the campaign
     * from the entry points sent; one new engagement per call.
     */
    private fun engagement(acc: String, caller: JSONObject?, body: JSONObject): MockResponse {
        if (!monitoring) return json(403, JSONObject().put("message", "Monitoring is not enabled for $acc"))
        val who = caller?.getString("sub") ?: body.optJSONArray("identities") ?: JSONArray()
        val visitorId = body.optString("visitorId").ifEmpty { "v" + sha256("$acc:$who").take(16) }
        val sessionId = body.optString("sessionId").ifEmpty { "s" + UUID.randomUUID() }
        val campaignId = sha256("$acc:${body.optJSONArray("entryPoints")}").take(7).toLong(16)
        val engagement = JSONObject().put("campaignId", campaignId).put("engagementId", ++counter)
            .put("contextId", sha256(UUID.randomUUID().toString()).take(24)).putOpt("windowId", engagementWindow)
        return json(200, JSONObject().put("visitorId", visitorId).put("sessionId", sessionId).put("engagements", JSONArray().put(engagement)))
    }

    private fun pusher(last: String, method: String, caller: JSONObject?, text: String): MockResponse {
        val body = JSONObject(text.ifEmpty { "{}" })
        pushCalls += "$method $last"
        if (last == "push" && body.has("pnToken")) {
            val consumer = claims(body.optString("jwt"))?.getString("sub") ?: return json(401, JSONObject().put("message", "Invalid jwt"))
            pushRegistrations[consumer] = body
            return json(200, JSONObject().put("pnToken", body.getString("pnToken")))
        }
        if (last == "push") {
            val consumer = body.optString("lpid").takeIf { it in pushRegistrations } ?: return json(404, JSONObject().put("message", "Token not found"))
            pushRegistrations.remove(consumer)
            return json(200, JSONObject().put("lpid", consumer).put("softDelete", body.optBoolean("softDelete")))
        }
        val consumer = caller?.getString("sub") ?: return unauthorized()
        if (consumer !in pushRegistrations) {
            return MockResponse().setResponseCode(404).setBody("""{"statusCode":404,"internalCode":23,"message":"No push registration for this consumer"}""")
        }
        val dialogs = conversations.values.filter { it.consumerId == consumer }.flatMap { it.dialogs }
        if (method == "POST") dialogs.filter { last == "clear" || it.id == body.optString("dialogId") }.forEach { it.pushReadByConsumer = it.changes.size - 1 }
        val unread = JSONObject()
        dialogs.forEach { d -> unread.put(d.id, d.changes.count { isContent(it) && role(it) == "AGENT" && it.getInt("sequence") > d.pushReadByConsumer }) }
        return json(200, JSONObject().put("unreadCount", unread.keys().asSequence().sumOf { unread.getInt(it) }).put("dialogs", unread))
    }

    private fun history(url: okhttp3.HttpUrl, caller: JSONObject): MockResponse {
        val consumer = caller.getString("sub")
        val mine = conversations.values.filter { it.consumerId == consumer || consumer in it.participants }
        val seg = url.pathSegments
        return when {
            "metadata" in seg -> {
                val from = url.queryParameter("startFrom")?.toLong() ?: 0L
                val to = url.queryParameter("startTo")?.toLong() ?: Long.MAX_VALUE
                val offset = url.queryParameter("offset")?.toInt() ?: 0
                val limit = url.queryParameter("limit")?.toInt() ?: 100
                val closed = mine.filter { it.state == "CLOSE" && it.start in from..to }.sortedByDescending { it.start }
                val page = closed.drop(offset).take(limit)
                val next = if (offset + limit < closed.size) url.newBuilder().setQueryParameter("offset", "${offset + limit}").build().toString() else ""
                json(200, JSONObject().put("conversations", JSONArray(page.map { conversationJson(it) })).put("total", closed.size).put("nextUrl", next))
            }
            "content" in seg -> {
                val conversation = mine.firstOrNull { it.id == url.queryParameter("conversationId") } ?: return json(404, JSONObject().put("message", "No such conversation"))
                json(200, JSONObject().put("messageEventRecords", JSONArray(conversation.dialogs.flatMap { it.changes })))
            }
            else -> {
                val path = "/storage/${caller.getString("acc")}/${url.queryParameter("fileId")}"
                if (path !in files) json(404, JSONObject().put("message", "No such file"))
                else json(200, JSONObject().put("urlForDownload", "https://$host$path?" + signedQuery(path)))
            }
        }
    }

    /** How many of the next GetClock requests (a session's start) fail (500). */
    @Volatile var failingClocks = 0

    /** How many of the next file uploads the storage refuses (503), as when it is unavailable. */
    @Volatile var failingUploads = 0

    private fun storage(method: String, path: String, sig: String?, expires: String?, bytes: ByteArray): MockResponse {
        if (sig == null || expires == null || sig != sign(path + expires) || expires.toLong() < now()) return json(403, JSONObject().put("message", "Bad or expired signature"))
        if (method == "PUT" && failingUploads > 0) return json(503, JSONObject().put("message", "Storage unavailable (${failingUploads--} failing)"))
        if (method == "PUT") {
            files[path] = bytes
            return MockResponse().setBody(path)
        }
        return files[path]?.let { MockResponse().setBody(okio.Buffer().write(it)) } ?: json(404, JSONObject().put("message", "No such file"))
    }

    /**
     * Only the OTLP/HTTP JSON encoding is handled. A binary protobuf body, which OTLP/HTTP also
     * allows, fails to parse here and gets the dispatcher's 400, and a span with an empty traceId
     * is counted in rejectedSpans instead of being kept.
     */
    private fun traces(body: JSONObject): MockResponse {
        var rejected = 0
        body.optJSONArray("resourceSpans")?.forEachObject { rs ->
            rs.optJSONArray("scopeSpans")?.forEachObject { ss ->
                ss.optJSONArray("spans")?.forEachObject { if (it.optString("traceId").isEmpty()) rejected++ else spans += it }
            }
        }
        return json(200, JSONObject().put("partialSuccess", JSONObject().put("rejectedSpans", rejected)))
    }

    // ---- Socket ----

    private fun upgrade(r: RecordedRequest): MockResponse {
        val claims = claims(bearer(r.getHeader("Authorization"))) ?: return unauthorized()
        return MockResponse().withWebSocketUpgrade(Conn(claims.getString("acc"), claims.getString("sub")))
    }

    private inner class Conn(val account: String, val consumerId: String) : WebSocketListener() {
        var socket: WebSocket? = null
        var subscribed = false

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@MessagingStandIn) { socket = webSocket; connections += this }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(this@MessagingStandIn) { onFrame(this, JSONObject(text)) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            drop()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop()

        private fun drop() = synchronized(this@MessagingStandIn) {
            connections -= this
            conversations.values.forEach { c -> c.dialogs.forEach { it.subscribers -= this } }
        }

        fun send(frame: JSONObject) { socket?.send(frame.toString()) }
    }

    private fun onFrame(conn: Conn, frame: JSONObject) {
        frames += frame
        val type = frame.optString("type")
        val body = frame.optJSONObject("body") ?: JSONObject()
        fun reply(code: Int, answer: JSONObject) = conn.send(JSONObject().put("kind", "resp").put("reqId", frame.opt("id")).put("code", code).put("body", answer))
        fun error(code: Int, message: String) = reply(code, JSONObject().put("message", message))
        val conversation = conversations[body.optString("conversationId")]?.takeIf { it.account == conn.account }
        val dialog = dialog(body.optString("dialogId"))?.takeIf { conversations[it.conversationId]!!.account == conn.account }
        when (type) {
            "GetClock" -> if (failingClocks > 0) error(500, "Clock unavailable (${failingClocks--} failing)") else reply(200, JSONObject().put("currentTime", now()))
            "SubscribeExConversations" -> {
                conn.subscribed = true
                reply(200, JSONObject())
                conn.send(conversationNotification(conn.account, conversations.values.filter { it.account == conn.account && conn.consumerId in it.participants }))
            }
            "RequestConversation" -> {
                if (openConversation(conn.consumerId) != null) return error(400, "Consumer already has an open conversation")
                val created = Conversation(UUID.randomUUID().toString(), conn.account, conn.consumerId, frame.optLong("id"))
                created.participants[conn.consumerId] = "CONSUMER"
                created.dialogs += Dialog(UUID.randomUUID().toString(), created.id, "MAIN")
                conversations[created.id] = created
                reply(200, JSONObject().put("conversationId", created.id).put("dialogId", created.dialogs[0].id))
                notifyConversation(created)
            }
            "CloseConversation" -> {
                if (conversation?.state != "OPEN") return error(400, "No open conversation ${body.optString("conversationId")}")
                closeConversation(conversation, "CONSUMER")
                reply(200, JSONObject())
                notifyConversation(conversation)
            }
            // Closing the main dialog or the survey ends the conversation; another dialog (a call's) closes alone.
            "CloseDialog", "EndCall" -> {
                if (dialog?.state != "OPEN") return error(400, "No open dialog ${body.optString("dialogId")}")
                val owner = conversations[dialog.conversationId]!!
                if (dialog.type == "MAIN" || dialog.type == "POST_SURVEY") closeConversation(owner, "CONSUMER") else closeDialog(dialog, "CONSUMER")
                reply(200, JSONObject())
                notifyConversation(owner)
            }
            "UpdateConversationTtr" -> {
                if (conversation?.state != "OPEN") return error(400, "No open conversation ${body.optString("conversationId")}")
                conversation.ttrType = body.optString("ttrType", "NORMAL")
                reply(200, JSONObject().put("conversationId", conversation.id))
                notifyConversation(conversation)
            }
            // Fields {field: ParticipantsChange, type: ADD|REMOVE, userId, role}; checked before anything changes.
            "UpdateConversationField" -> {
                if (conversation == null) return error(404, "No such conversation")
                val fields = body.optJSONArray("conversationField") ?: JSONArray()
                fields.forEachObject { f ->
                    val other = openConversation(f.optString("userId"))
                    if (f.optString("field") != "ParticipantsChange") return error(400, "Unknown field ${f.optString("field")}")
                    if (f.optString("type") == "ADD" && other != null && other !== conversation) {
                        return error(400, "Consumer step up failed. User already has open conversation")
                    }
                }
                fields.forEachObject { f ->
                    val id = f.optString("userId")
                    if (f.optString("type") == "REMOVE") conversation.participants.remove(id) else {
                        conversation.participants[id] = f.optString("role")
                        if (f.optString("role") == "CONSUMER") conversation.consumerId = id
                    }
                }
                reply(200, JSONObject().put("conversationId", conversation.id))
                notifyConversation(conversation)
            }
            "ConnectDialog" -> if (dialog?.state != "OPEN") error(400, "No open dialog ${body.optString("dialogId")}") else reply(200, dialogJson(dialog))
            "ms.SubscribeMessagingEvents" -> {
                if (dialog == null) return error(404, "No such dialog")
                dialog.subscribers += conn
                reply(200, JSONObject())
                val from = body.optInt("fromSeq", 0).coerceAtLeast(0)
                conn.send(eventNotification(dialog.changes.drop(from)))
            }
            "PublishEvent" -> {
                if (dialog == null) return error(404, "No such dialog")
                if (dialog.state != "OPEN") return error(400, "Dialog is closed")
                val event = body.optJSONObject("event") ?: return error(400, "No event")
                when (event.optString("type")) {
                    "ContentEvent" -> {
                        reply(200, JSONObject().put("sequence", dialog.changes.size))
                        val change = addChange(dialog, conn.consumerId, "CONSUMER", event, body.optJSONArray("metadata"), body.optString("eventId").ifEmpty { null })
                        // The service accepts each message at once; the assigned agent, if any, is named as the acceptor.
                        addChange(dialog, dialog.agentId ?: "server", if (dialog.agentId != null) "AGENT" else "CONTROLLER",
                            JSONObject().put("type", "AcceptStatusEvent").put("status", "ACCEPT").put("sequences", JSONArray().put(change.getInt("sequence"))), null, null)
                    }
                    "AcceptStatusEvent" -> {
                        reply(200, JSONObject().put("sequence", dialog.changes.size))
                        addChange(dialog, conn.consumerId, "CONSUMER", event, body.optJSONArray("metadata"), null)
                        if (event.optString("status") == "READ") event.optJSONArray("sequences")?.let { s ->
                            for (i in 0 until s.length()) dialog.readByConsumer = maxOf(dialog.readByConsumer, s.getInt(i))
                            notifyConversation(conversations[dialog.conversationId]!!)
                        }
                    }
                    else -> error(400, "Unknown event type ${event.optString("type")}")
                }
            }
            "GenerateUploadUrl" -> {
                val path = "/storage/${conn.account}/${UUID.randomUUID()}.${body.optString("fileType", "bin")}"
                reply(200, relativeUrl(path))
            }
            "GenerateDownloadUrl" -> {
                val path = body.optString("relativePath")
                if (path !in files) error(404, "No such file") else reply(200, relativeUrl(path))
            }
            // A secure form's one-time submission: its id and the page on this service that takes it.
            "GenerateFormToken" -> if (dialog?.state != "OPEN") error(400, "No open dialog ${body.optString("dialogId")}") else {
                val id = "sub-" + ++counter
                formTokens[id] = body.optString("invitationId")
                reply(200, JSONObject().put("submissionId", id).put("submissionUrl", "https://$host/forms/$id"))
            }
            else -> error(400, "Unknown request type $type")
        }
    }

    private fun closeConversation(conversation: Conversation, reason: String) {
        conversation.dialogs.filter { it.state == "OPEN" }.forEach { closeDialog(it, reason) }
        conversation.state = "CLOSE"
        conversation.end = now()
        conversation.closeReason = reason
    }

    private fun closeDialog(dialog: Dialog, reason: String) {
        dialog.state = "CLOSE"
        dialog.end = now()
        dialog.closeReason = reason
    }

    private fun addChange(dialog: Dialog, originatorId: String, role: String, event: JSONObject, metadata: JSONArray?, eventId: String?): JSONObject {
        val change = JSONObject().put("sequence", dialog.changes.size).put("dialogId", dialog.id).put("conversationId", dialog.conversationId)
            .put("eventId", eventId ?: UUID.randomUUID().toString()).put("originatorId", originatorId)
            .put("originatorMetadata", JSONObject().put("id", originatorId).put("role", role)).put("serverTimestamp", now()).put("event", event)
        if (metadata != null) change.put("metadata", metadata)
        dialog.changes += change
        dialog.subscribers.forEach { it.send(eventNotification(listOf(change))) }
        return change
    }

    private fun eventNotification(changes: List<JSONObject>) = JSONObject().put("kind", "notification").put("type", "ms.MessagingEventNotification")
        .put("body", JSONObject().put("changes", JSONArray(changes)))

    private fun notifyConversation(conversation: Conversation) = connections
        .filter { it.account == conversation.account && it.subscribed && (it.consumerId in conversation.participants || it.consumerId == conversation.consumerId) }
        .forEach { it.send(conversationNotification(conversation.account, listOf(conversation))) }

    private fun conversationNotification(account: String, list: List<Conversation>) = JSONObject().put("kind", "notification")
        .put("type", "cqm.ExConversationChangeNotification").put("body", JSONObject().put("brandId", account).put("changes", JSONArray(list.map { conversationJson(it) })))

    private fun conversationJson(c: Conversation): JSONObject = JSONObject().put("conversationId", c.id).put("brandId", c.account)
        .put("consumerId", c.consumerId).put("state", c.state).put("ttrType", c.ttrType).put("requestId", c.requestId).put("startTimestamp", c.start)
        .put("closeTimestamp", c.end).put("closeReason", c.closeReason)
        .put("unreadMsgCount", c.dialogs.sumOf { d -> d.changes.count { isContent(it) && role(it) == "AGENT" && it.getInt("sequence") > d.readByConsumer } })
        .put("participants", JSONArray(c.participants.map { (id, role) -> JSONObject().put("id", id).put("role", role) }))
        .put("dialogs", JSONArray(c.dialogs.map { dialogJson(it) }))

    private fun dialogJson(d: Dialog): JSONObject = JSONObject().put("dialogId", d.id).put("conversationId", d.conversationId).put("state", d.state)
        .put("dialogType", d.type).put("channelType", d.channel).putOpt("metaData", d.metaData).put("assignedAgentId", d.agentId).put("startTimestamp", d.start)
        .put("endTimestamp", d.end).put("closeReason", d.closeReason).put("lastSequence", d.changes.size - 1)

    // Upload URLs: the Uri.Builder path encodes ':', so the port-bearing authority travels as queryParams.host.
    private fun relativeUrl(path: String): JSONObject {
        val expires = now() + 600_000
        return JSONObject().put("relativePath", path)
            .put("queryParams", JSONObject().put("tempUrl", sign(path + expires)).put("expireTime", expires).put("host", host))
    }

    private fun signedQuery(path: String): String = (now() + 600_000).let { "temp_url_sig=${sign(path + it)}&temp_url_expires=$it" }

    // ---- For tests: the agent's side and what the service holds ----

    /** The consumer's open conversation as the socket describes it, or null. */
    @Synchronized fun openConversationOf(consumerId: String): JSONObject? = openConversation(consumerId)?.let { conversationJson(it) }

    /** Every change (messages and statuses) in the consumer's conversations, in order. */
    @Synchronized fun messagesOf(consumerId: String): List<JSONObject> =
        conversations.values.filter { consumerId in it.participants }.flatMap { c -> c.dialogs.flatMap { it.changes } }

    fun received(type: String): List<JSONObject> = frames.filter { it.optString("type") == type }

    @Synchronized fun consumerOf(token: String): String? = claims(token)?.getString("sub")

    /** Every token issued so far stops working (socket upgrade and HTTP calls answer 401). */
    @Synchronized fun expireTokens() { tokenGeneration++ }

    @Synchronized fun addConnector(type: Int, issuerDisplayName: String): Int {
        val id = ++counter
        connectors.put(JSONObject().put("id", id).put("type", type).put("configuration", JSONObject().put("issuerDisplayName", issuerDisplayName)))
        return id
    }

    @Synchronized fun setWelcomeMessage(windowId: String, text: String, everyTime: Boolean, quickReplies: JSONArray? = null) {
        welcomeMessages[windowId] = JSONObject().put("isEnabled", true).put("text", text)
            .put("whenToPresent", if (everyTime) "EVERY_TIME" else "FIRST_TIME").put("quickReplies", quickReplies ?: JSONArray())
    }

    /** The engagement window (its window-confs id) the engagements answered name; null names none. */
    @Volatile var engagementWindow: String? = null

    /** An agent takes the consumer's open dialog. */
    @Synchronized fun agentJoin(consumerId: String, agentId: String = "agent-1", firstName: String = "Agent", lastName: String = "One") {
        val conversation = openConversation(consumerId) ?: error("No open conversation for $consumerId")
        agents[agentId] = JSONObject().put("id", agentId).put("firstName", firstName).put("lastName", lastName).put("displayName", "$firstName $lastName")
        conversation.participants[agentId] = "AGENT"
        conversation.openDialog()!!.agentId = agentId
        notifyConversation(conversation)
    }

    /** The agent reads every consumer message not yet read. */
    @Synchronized fun agentRead(consumerId: String) {
        val dialog = openConversation(consumerId)?.openDialog() ?: error("No open conversation for $consumerId")
        val unread = dialog.changes.filter { isContent(it) && role(it) == "CONSUMER" && it.getInt("sequence") > dialog.readByAgent }.map { it.getInt("sequence") }
        if (unread.isEmpty()) return
        dialog.readByAgent = unread.last()
        addChange(dialog, dialog.agentId ?: "server", "AGENT", JSONObject().put("type", "AcceptStatusEvent").put("status", "READ").put("sequences", JSONArray(unread)), null, null)
    }

    /** The agent (joining first if none has) reads and answers, with quick replies if given; returns the message's sequence. */
    @Synchronized fun agentSend(consumerId: String, text: String, contentType: String = "text/plain", quickReplies: JSONObject? = null): Int {
        val dialog = openConversation(consumerId)?.openDialog() ?: error("No open conversation for $consumerId")
        if (dialog.agentId == null) agentJoin(consumerId)
        agentRead(consumerId)
        val event = JSONObject().put("type", "ContentEvent").put("message", text).put("contentType", contentType).putOpt("quickReplies", quickReplies)
        return addChange(dialog, dialog.agentId!!, "AGENT", event, null, null).getInt("sequence")
    }

    /** The agent starts (COMPOSING) or stops (ACTIVE) typing: a chat state passed to the dialog's subscribers, not stored. */
    @Synchronized fun agentTyping(consumerId: String, typing: Boolean) {
        val dialog = openConversation(consumerId)?.openDialog() ?: error("No open conversation for $consumerId")
        if (dialog.agentId == null) agentJoin(consumerId)
        val change = JSONObject().put("dialogId", dialog.id).put("conversationId", dialog.conversationId).put("originatorId", dialog.agentId)
            .put("originatorMetadata", JSONObject().put("id", dialog.agentId).put("role", "AGENT")).put("serverTimestamp", now())
            .put("event", JSONObject().put("type", "ChatStateEvent").put("chatState", if (typing) "COMPOSING" else "ACTIVE"))
        dialog.subscribers.forEach { it.send(eventNotification(listOf(change))) }
    }

    /** The agent closes the consumer's open conversation. */
    @Synchronized fun agentClose(consumerId: String) {
        val conversation = openConversation(consumerId) ?: error("No open conversation for $consumerId")
        closeConversation(conversation, "AGENT")
        notifyConversation(conversation)
    }

    /** The agent offers a call: a cobrowse dialog in the consumer's open conversation, its page on this service; returns its id. */
    @Synchronized fun agentCall(consumerId: String, video: Boolean): String {
        val conversation = openConversation(consumerId) ?: error("No open conversation for $consumerId")
        val id = UUID.randomUUID().toString()
        val mode = JSONObject().put("mode", if (video) "VIDEO_CALL" else "AUDIO_CALL").put("url", "https://$host/call/$id")
        conversation.dialogs += Dialog(id, conversation.id, "OTHER", "COBROWSE", mode).apply { agentId = conversation.openDialog()?.agentId }
        notifyConversation(conversation)
        return id
    }

    /** The agent ends the consumer's open dialog and opens the post-conversation survey dialog in the same conversation. */
    @Synchronized fun openSurvey(consumerId: String) {
        val conversation = openConversation(consumerId) ?: error("No open conversation for $consumerId")
        conversation.openDialog()?.let { closeDialog(it, "AGENT") }
        conversation.dialogs += Dialog(UUID.randomUUID().toString(), conversation.id, "POST_SURVEY")
        notifyConversation(conversation)
    }

    // ---- Helpers ----

    private fun openConversation(consumerId: String) = conversations.values.firstOrNull { it.state == "OPEN" && it.consumerId == consumerId }

    private fun dialog(id: String) = conversations.values.asSequence().flatMap { it.dialogs }.firstOrNull { it.id == id }

    private fun isContent(change: JSONObject) = change.getJSONObject("event").optString("type").endsWith("ContentEvent")

    private fun role(change: JSONObject) = change.getJSONObject("originatorMetadata").optString("role")

    private fun bearer(header: String?) = header?.substringAfter(' ')?.trim()

    private fun payloadOf(token: String): JSONObject? =
        runCatching { JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1]))) }.getOrNull()

    /** The claims of a token this service issued and still honours, or null. */
    private fun claims(token: String?): JSONObject? {
        val parts = token?.split('.')?.takeIf { it.size == 3 } ?: return null
        if (sign("${parts[0]}.${parts[1]}") != parts[2]) return null
        return payloadOf(token)?.takeIf { it.optInt("gen") == tokenGeneration && it.optLong("exp") * 1000 > System.currentTimeMillis() }
    }

    private fun sign(s: String) = b64(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(s.toByteArray()))

    private fun unauthorized() = json(401, JSONObject().put("message", "Unauthorized"))

    private inline fun JSONArray.forEachObject(block: (JSONObject) -> Unit) { for (i in 0 until length()) block(getJSONObject(i)) }

    companion object {
        // The service names the code reads (CsdsTask's callers, MonitoringParamsCache), then plain names for the pusher, file storage and OTLP hosts.
        val SERVICES = listOf("asyncMessagingEnt", "idp", "acCdnDomain", "leCdnDomain", "msgHist", "smt", "loggos", "lptag", "swift", "pusher", "otelDomainConsumerSdk")

        private fun now() = System.currentTimeMillis()

        private fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

        private fun json(code: Int, body: Any) =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

        /** One certificate for every stand-in of this JVM (the site's games assets host too), so a client trusts each one it meets. */
        internal val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1")
            .addSubjectAlternativeName("localhost").addSubjectAlternativeName(SiteStandIn.ASSETS_HOST).build()

        /** Makes this JVM's default TLS trust (the app's HTTP client uses it) trust the stand-in. */
        fun trustInThisJvm() {
            val store = java.security.KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("stand-in", certificate.certificate)
            }
            val file = java.io.File.createTempFile("stand-in", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, "stand-in".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
    }
}
