/*
 * Both calls run on the IO dispatcher, send this device's identity through Api and, on a non-empty
 * token, store it in Prefs together with any returned id. boundAt is written only while it is
 * still zero or negative, so it keeps the first successful bind time. Any exception or empty token
 * gives null and leaves the stored token as it was.
 */
package com.altalin.app.core

import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 设备绑定/恢复：register 注册设备，recover 按 androidId 找回 token。 */
object Device {
    /**
     * Null Build fields are sent as empty strings; the caller gets only the token or null, never
     * the error itself.
     */
    suspend fun register(api: Api, prefs: Prefs, appVersion: String): String? =
        withContext(Dispatchers.IO) {
            try {
                val body = JSONObject()
                    .put("deviceId", prefs.deviceId)
                    .put("androidId", prefs.androidId)
                    .put("name", prefs.deviceName)
                    .put("model", Build.MODEL ?: "")
                    .put("manufacturer", Build.MANUFACTURER ?: "")
                    .put("android", Build.VERSION.RELEASE ?: "")
                    .put("appVersion", appVersion)
                val j = api.registerDevice(body)
                // An empty or missing id keeps the stored deviceId, and a non-empty id is saved
                // even if the token below turns out empty.
                j.optString("id").takeIf { it.isNotEmpty() }?.let { prefs.deviceId = it }
                val t = j.optString("token")
                if (t.isNotEmpty()) {
                    prefs.token = t
                    if (prefs.boundAt <= 0) prefs.boundAt = System.currentTimeMillis()
                    t
                } else null
            } catch (_: Exception) { null }
        }

    suspend fun recover(api: Api, prefs: Prefs): String? = withContext(Dispatchers.IO) {
        try {
            // A null response ends with null before any Prefs value changes.
            val j = api.recoverDevice(prefs.androidId) ?: return@withContext null
            j.optString("id").takeIf { it.isNotEmpty() }?.let { prefs.deviceId = it }
            val t = j.optString("token")
            if (t.isNotEmpty()) {
                prefs.token = t
                // Unlike register, this also takes the server's name, keeping the local name when
                // the returned one is empty.
                prefs.deviceName = j.optString("name").ifEmpty { prefs.deviceName }
                if (prefs.boundAt <= 0) prefs.boundAt = System.currentTimeMillis()
                t
            } else null
        } catch (_: Exception) { null }
    }
}
