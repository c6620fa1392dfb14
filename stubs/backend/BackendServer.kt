// Stand-in for the app's own HTTP backend (BASE_URL): a JDK HttpServer on 127.0.0.1 serving every
// path the app calls under /api. It stores what it is sent (call pushes, group-call rooms, uploaded
// media and tones, the latest app version) and answers only from that; uploads are served back by URL.
// Errors answer 400 with {success:false, error}.
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class BackendServer {
    class StoredFile(val contentType: String, val bytes: ByteArray)
    class Room(val groupId: String) {
        @Volatile var started = false
        var groupName = ""
        var callerId = ""
        var callerName = ""
        val participants: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    private class BadRequest(message: String) : Exception(message)

    private val gson = Gson()
    private var server: HttpServer? = null
    private var boundPort = 0
    private val counter = AtomicInteger()

    /** What the server was sent, for a host to look at. */
    val callNotifications: MutableList<JsonObject> = CopyOnWriteArrayList()
    val rooms: MutableMap<String, Room> = ConcurrentHashMap()
    val files: MutableMap<String, StoredFile> = ConcurrentHashMap()
    @Volatile var appVersion: JsonObject? = null

    /** Starts listening on 127.0.0.1 and returns the bound port. */
    fun start(): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/api/") { handle(it) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        s.start()
        server = s
        boundPort = s.address.port
        return boundPort
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath.removePrefix("/api")
            val post = ex.requestMethod == "POST"
            when {
                post && path == "/call-notification" -> {
                    val o = jsonBody(ex)
                    require(o, "calleeId", "callId", "callerId")
                    callNotifications.add(o)
                    reply(ex, 200, success())
                }
                post && path == "/livekit/token" -> {
                    val o = jsonBody(ex)
                    require(o, "room", "identity")
                    val room = str(o, "room")
                    val identity = str(o, "identity")
                    rooms.getOrPut(room) { Room(room) }.participants.add(identity)
                    reply(ex, 200, JsonObject().apply {
                        // Unlike a LiveKit access token, which is a JWT signed with the API
                        // secret, this token is unsigned base64url JSON of room, identity and
                        // name, so a LiveKit server would not accept it.
                        addProperty("token", token(room, identity, str(o, "name")))
                        // The URL names /livekit on this server, but only /api/ is registered, so
                        // nothing answers there.
                        addProperty("url", "ws://127.0.0.1:$boundPort/livekit")
                        addProperty("room", room)
                    })
                }
                !post && path.startsWith("/livekit/active/") -> {
                    val room = rooms[URLDecoder.decode(path.removePrefix("/livekit/active/"), "UTF-8")]
                    reply(ex, 200, JsonObject().apply {
                        addProperty("active", room != null && (room.started || room.participants.isNotEmpty()))
                        addProperty("participants", room?.participants?.size ?: 0)
                    })
                }
                post && path == "/livekit/start-call" -> {
                    val o = jsonBody(ex)
                    require(o, "groupId", "callerId")
                    rooms.getOrPut(str(o, "groupId")) { Room(str(o, "groupId")) }.apply {
                        started = true
                        groupName = str(o, "groupName")
                        callerId = str(o, "callerId")
                        callerName = str(o, "callerName")
                        participants.add(callerId)
                    }
                    reply(ex, 200, success())
                }
                post && path == "/upload-media" -> {
                    val part = parseMultipart(ex.requestHeaders.getFirst("Content-Type") ?: "", ex.requestBody.readBytes())
                        .firstOrNull { it.name == "file" } ?: throw BadRequest("No file part")
                    val url = store(part.filename ?: "upload", part.contentType, part.content)
                    reply(ex, 200, success().apply { addProperty("url", url) })
                }
                post && path == "/upload-tone" -> {
                    val o = jsonBody(ex)
                    require(o, "toneName", "base64Audio")
                    val audio = try {
                        Base64.getMimeDecoder().decode(str(o, "base64Audio"))
                    } catch (e: IllegalArgumentException) {
                        throw BadRequest("base64Audio is not base64")
                    }
                    if (audio.isEmpty()) throw BadRequest("Empty audio")
                    val url = store(str(o, "toneName") + ".mp3", "audio/mpeg", audio)
                    reply(ex, 200, success().apply { addProperty("url", url) })
                }
                !post && path.startsWith("/files/") -> {
                    val file = files[URLDecoder.decode(path.removePrefix("/files/"), "UTF-8")]
                    if (file == null) reply(ex, 404, failure("No such file"))
                    else send(ex, 200, file.contentType, file.bytes)
                }
                !post && path == "/app-version" -> {
                    val v = appVersion
                    if (v == null) reply(ex, 404, failure("No version published")) else reply(ex, 200, v)
                }
                post && path == "/app-version" -> {
                    val o = jsonBody(ex)
                    require(o, "versionName")
                    val code = o.get("versionCode")
                    if (code == null || !code.isJsonPrimitive || !code.asJsonPrimitive.isNumber) throw BadRequest("versionCode must be a number")
                    appVersion = JsonObject().apply {
                        addProperty("versionName", str(o, "versionName"))
                        addProperty("versionCode", code.asLong)
                        addProperty("changelog", str(o, "changelog"))
                        addProperty("forceUpdate", o.get("forceUpdate")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false)
                        addProperty("apkUrl", str(o, "apkUrl"))
                    }
                    reply(ex, 200, success())
                }
                else -> reply(ex, 404, failure("Not found: ${ex.requestMethod} $path"))
            }
        } catch (e: BadRequest) {
            reply(ex, 400, failure(e.message ?: "Bad request"))
        } catch (e: Exception) {
            reply(ex, 400, failure(e.toString()))
        } finally {
            ex.close()
        }
    }

    private fun jsonBody(ex: HttpExchange): JsonObject {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val element = try { JsonParser.parseString(text) } catch (e: Exception) { null }
        return element?.takeIf { it.isJsonObject }?.asJsonObject ?: throw BadRequest("Body must be a JSON object")
    }

    private fun str(o: JsonObject, name: String): String =
        o.get(name)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    private fun require(o: JsonObject, vararg names: String) {
        for (n in names) if (str(o, n).isBlank()) throw BadRequest("Missing $n")
    }

    /** Keeps the bytes and returns the URL that serves them. */
    private fun store(fileName: String, contentType: String?, bytes: ByteArray): String {
        val name = "${counter.incrementAndGet()}-" + fileName.substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_")
        val type = contentType?.takeIf { it.isNotBlank() } ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
        files[name] = StoredFile(type, bytes)
        return "http://127.0.0.1:$boundPort/api/files/$name"
    }

    /** A plain token (base64url JSON) naming the room and the participant. */
    private fun token(room: String, identity: String, name: String): String =
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString(gson.toJson(mapOf("room" to room, "identity" to identity, "name" to name)).toByteArray())

    private fun success() = JsonObject().apply { addProperty("success", true) }

    private fun failure(error: String) = JsonObject().apply { addProperty("success", false); addProperty("error", error) }

    private fun reply(ex: HttpExchange, status: Int, body: JsonObject) =
        send(ex, status, "application/json; charset=utf-8", gson.toJson(body).toByteArray(Charsets.UTF_8))

    private fun send(ex: HttpExchange, status: Int, contentType: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", contentType)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private class Part(val name: String?, val filename: String?, val contentType: String?, val content: ByteArray)

    /** multipart/form-data: parts between "--boundary" lines, each with headers, a blank line, then content. */
    private fun parseMultipart(contentType: String, body: ByteArray): List<Part> {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1)
            ?: throw BadRequest("Expected multipart/form-data")
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val parts = ArrayList<Part>()
        var pos = indexOf(body, delimiter, 0)
        if (pos < 0) throw BadRequest("Malformed multipart body")
        while (true) {
            val start = pos + delimiter.size
            if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            val next = indexOf(body, delimiter, start)
            if (next < 0) throw BadRequest("Malformed multipart body")
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            if (headerEnd < 0 || headerEnd > next) throw BadRequest("Malformed multipart part")
            val headers = String(body, start, headerEnd - start, Charsets.ISO_8859_1).split("\r\n")
            val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", true) } ?: ""
            fun param(key: String) = Regex("\\b$key=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val type = headers.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
            parts.add(Part(param("name"), param("filename"), type, body.copyOfRange(headerEnd + 4, next - 2)))
            pos = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, target: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - target.size) {
            for (j in target.indices) if (data[i + j] != target[j]) continue@outer
            return i
        }
        return -1
    }
}
