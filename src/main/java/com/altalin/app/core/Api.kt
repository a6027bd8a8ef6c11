/*
 * Talks to the server whose address and token are read from Prefs on every call, so changes there
 * apply without building a new Api. Each public method builds a request and runs it through exec,
 * which blocks the calling thread and returns the status and body text. The method then turns the
 * statuses it knows into ApiError with user-facing text and parses the body as JSON. Most calls
 * send the bearer token through authRequest, while health and recoverDevice send none.
 */
package com.altalin.app.core

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 与后端通信的客户端。
 * 以 `Authorization: Bearer <token>` 携带访问令牌，统一 JSON 收发，错误转为可读的 [ApiError]。
 */
class Api(private val prefs: Prefs) {

    /**
     * Content type for every PUT and POST body built here.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * One client per Api, so OkHttp can reuse pooled connections across calls; connecting gives up
     * after 8 seconds, and reading or writing after 20.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        // 允许连接失败时自动重试
        .retryOnConnectionFailure(true)
        .build()

    private fun base(): String = prefs.serverUrl.trimEnd('/')

    private fun authRequest(path: String): Request.Builder =
        Request.Builder()
            .url(base() + path)
            .header("Authorization", "Bearer ${prefs.token}")

    /** 统一执行并返回 (status, body)；网络异常转成可读的 [ApiError] */
    private fun exec(req: Request): Pair<Int, String> {
        // Non-2xx statuses are returned, not thrown, so each caller picks its own messages; use
        // closes the response after the body is read, and a missing body becomes an empty string.
        return try {
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                resp.code to body
            }
        } catch (e: IOException) {
            throw ApiError("连不上服务器，检查网络或地址")
        }
    }

    // ---------- 系统 ----------
    fun health(): JSONObject {
        val (code, b) = exec(Request.Builder().url(base() + "/api/health").get().build())
        if (code != 200) throw ApiError("服务器返回 $code")
        return JSONObject(b)
    }

    fun ping(): JSONObject {
        val (code, b) = exec(authRequest("/api/ping").get().build())
        if (code == 401) throw ApiError("令牌不对，服务器拒绝了")
        if (code != 200) throw ApiError("服务器返回 $code")
        return JSONObject(b)
    }

    // ---------- 数据命名空间 ----------
    fun getData(ns: String): JSONObject? {
        val (code, b) = exec(authRequest("/api/data/$ns").get().build())
        // A 404 is reported as null, kept apart from failures.
        if (code == 404) return null
        if (code == 401) throw ApiError("令牌不对（401）")
        if (code != 200) throw ApiError("读取 $ns 失败：$code")
        val outer = JSONObject(b)
        // optJSONObject gives null when "data" is absent or not an object, so a 200 with
        // {"data":[1]} also yields null.
        return outer.optJSONObject("data")
    }

    fun putData(ns: String, value: JSONObject) {
        val body = value.toString().toRequestBody(jsonType)
        val (code, _) = exec(authRequest("/api/data/$ns").put(body).build())
        if (code == 401) throw ApiError("令牌不对（401）")
        if (code != 200) throw ApiError("写入 $ns 失败：$code")
    }

    // ---------- 统计 ----------
    fun statsSummary(days: Int): JSONObject {
        val (code, b) = exec(authRequest("/api/stats/summary?days=$days").get().build())
        if (code == 401) throw ApiError("令牌不对（401）")
        if (code != 200) throw ApiError("读取统计失败：$code")
        return JSONObject(b)
    }

    /** 批量上报事件；列表为空时不发请求。 */
    fun postEvents(events: List<JSONObject>) {
        if (events.isEmpty()) return
        val body = JSONObject().put("events", JSONArray(events)).toString().toRequestBody(jsonType)
        val (code, _) = exec(authRequest("/api/stats/events").post(body).build())
        // There is no separate 401 case here: a rejected token shows as the plain failure message
        // with its code.
        if (code != 200) throw ApiError("上报事件失败：$code")
    }

    // ---------- 设备 ----------
    /** 登记本机。 */
    fun registerDevice(body: JSONObject): JSONObject {
        val req = authRequest("/api/devices/register")
            .post(body.toString().toRequestBody(jsonType)).build()
        val (code, b) = exec(req)
        if (code == 401) throw ApiError("令牌无效")
        if (code == 403) throw ApiError("这台设备已被吊销")
        if (code != 200) throw ApiError("登记设备失败：$code")
        return JSONObject(b)
    }

    /**
     * 凭 Android ID 找回本机身份，不带令牌。
     * 未找到时返回 null；429 表示请求过于频繁。
     */
    fun recoverDevice(androidId: String): JSONObject? {
        val body = JSONObject().put("androidId", androidId).toString().toRequestBody(jsonType)
        val req = Request.Builder().url(base() + "/api/devices/recover")
            .post(body).build()   // 无 Authorization 请求头
        val (code, b) = exec(req)
        // A 404 yields null when no device matches this Android ID; a 429 gets its own
        // wait-and-retry message.
        if (code == 404) return null
        if (code == 429) throw ApiError("尝试太频繁，等一分钟再试")
        if (code != 200) throw ApiError("认领设备失败：$code")
        return JSONObject(b)
    }
}
