// Stand-in for the home server (家庭服务器) that the app is a client of; it is not part of the app.
// A small working replacement on the JDK's HttpServer and org.json, holding its state in memory,
// for the start (StartApp) and the tests. It answers exactly the calls that core/Api.kt makes, each
// computed from what it was sent.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves each request under a lock, routing by path in one ordered when chain: health and device
 * recovery answer without a token, then any request whose bearer token is neither the master token
 * nor a registered device's gets 401. Devices, events and stored namespaces live only in memory. A
 * PUT under /api/data/ replaces that namespace and logs a write event, and any other method reads
 * it back. Posted events keep their own time, or the current time when it fails to parse, and the
 * summary counts only events from the last days given (7 when missing).
 */
class HomeServer(private val masterToken: String, port: Int = 0) {
    private class Dev(val id: String, val androidId: String, val token: String, var name: String)
    private class Event(val device: String, val at: Long, val json: JSONObject) {
        val type: String get() = json.optString("type")
    }
    private class Stored(val value: JSONObject, val at: Long)

    private val devices = mutableListOf<Dev>()
    private val events = mutableListOf<Event>()
    private val data = linkedMapOf<String, Stored>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { ex -> synchronized(this) { handle(ex) } }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val post = ex.requestMethod == "POST"
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val who = if (token == masterToken) "master" else devices.find { it.token == token }?.id
        val (code, out) = when {
            path == "/api/health" -> 200 to JSONObject().put("ok", true).put("version", VERSION)
            path == "/api/devices/recover" && post ->
                devices.find { it.androidId == JSONObject(body).optString("androidId") }
                    ?.let { 200 to JSONObject().put("id", it.id).put("token", it.token).put("name", it.name) }
                    ?: (404 to JSONObject().put("error", "unknown device"))
            who == null -> 401 to JSONObject().put("error", "bad token")
            path == "/api/ping" -> 200 to JSONObject()
                .put("auth", if (who == "master") "master" else "device").put("version", VERSION).put("ts", iso(now()))
            path.startsWith("/api/data/") -> data(who, path.removePrefix("/api/data/"), ex.requestMethod, body)
            path == "/api/stats/events" && post -> {
                val list = JSONObject(body).optJSONArray("events") ?: JSONArray()
                for (i in 0 until list.length()) list.optJSONObject(i)?.let { events += Event(who, parse(it.optString("t")), it) }
                200 to JSONObject().put("accepted", list.length())
            }
            path == "/api/stats/summary" ->
                200 to summary(ex.requestURI.query.orEmpty().substringAfter("days=").substringBefore('&').toIntOrNull() ?: 7)
            path == "/api/devices/register" && post -> 200 to register(JSONObject(body))
            else -> 404 to JSONObject().put("error", "not found")
        }
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun data(who: String, ns: String, method: String, body: String): Pair<Int, JSONObject> {
        if (method != "PUT") return data[ns]?.let { 200 to JSONObject().put("data", it.value) }
            ?: (404 to JSONObject().put("error", "no data"))
        val at = now()
        data[ns] = Stored(JSONObject(body), at)
        events += Event(who, at, JSONObject().put("type", "write").put("module", ns).put("t", iso(at)))
        return 200 to JSONObject().put("ok", true)
    }

    /** The same androidId keeps its id and token; a new one gets the phone's deviceId and a new token. */
    private fun register(b: JSONObject): JSONObject {
        val androidId = b.optString("androidId")
        val d = devices.find { androidId.isNotEmpty() && it.androidId == androidId }
            ?: Dev(b.optString("deviceId").ifEmpty { UUID.randomUUID().toString() }, androidId,
                UUID.randomUUID().toString(), "").also { devices += it }
        d.name = b.optString("name")
        return JSONObject().put("id", d.id).put("token", d.token)
    }

    private fun summary(days: Int): JSONObject {
        val since = now() - days * 86_400_000L
        val recent = events.filter { it.at >= since }
        fun usage(g: List<Event>) = JSONObject().put("events", g.size).put("opens", g.count { it.type == "open" })
            .put("dwellMs", g.sumOf { it.json.optLong("dwellMs") })
        fun last(type: String, vararg keys: String) = recent.filter { it.type == type }.let { g ->
            JSONObject().put("count", g.size).put("recent", JSONArray(g.takeLast(5).reversed().map { e ->
                keys.fold(JSONObject().put("t", iso(e.at))) { o, k -> o.put(k, e.json.opt(k) ?: JSONObject.NULL) }
            }))
        }
        val byType = JSONObject()
        recent.groupingBy { it.type }.eachCount().forEach { (k, n) -> byType.put(k, n) }
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return JSONObject()
            .put("totals", JSONObject().put("events", recent.size)
                .put("dwellMs", recent.sumOf { it.json.optLong("dwellMs") }).put("byType", byType))
            .put("modules", JSONArray(recent.filter { it.json.optString("module").isNotEmpty() }
                .groupBy { it.json.optString("module") }
                .map { (m, g) -> usage(g).put("module", m).put("writes", g.count { it.type == "write" }) }))
            .put("data", JSONArray(data.filter { it.value.at >= since }.map { (ns, s) ->
                JSONObject().put("ns", ns).put("bytes", s.value.toString().toByteArray().size)
                    .put("items", s.value.optJSONArray("items")?.length() ?: JSONObject.NULL).put("updatedAt", iso(s.at))
            }))
            .put("errors", last("error", "info", "ns"))
            .put("custom", last("custom", "module", "v"))
            .put("devices", JSONArray(recent.groupBy { it.device }.map { (id, g) ->
                usage(g).put("id", id).put("name", devices.find { it.id == id }?.name ?: "")
            }))
            .put("daily", JSONArray(recent.groupBy { day.format(Date(it.at)) }.toSortedMap()
                .map { (d, g) -> usage(g).put("date", d) }))
            .put("generatedAt", iso(now()))
    }

    private fun now() = System.currentTimeMillis()

    private fun fmt() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private fun iso(ms: Long) = fmt().format(Date(ms))
    private fun parse(t: String) = runCatching { fmt().parse(t)!!.time }.getOrDefault(now())

    companion object { const val VERSION = "0.9.0" }
}
