/*
 * Stores the app's binding and display settings in one private SharedPreferences file, with each
 * property reading and writing its own key through apply(). Getters supply defaults for empty
 * values: DEFAULT_SERVER for the server, Build.MODEL for the device name and "auto" for the theme.
 * deviceId and androidId are generated on first read and persisted, so later reads return the same
 * value. Binding state depends only on the token.
 */
package com.altalin.app.core

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.util.UUID

/**
 * 持久化配置：
 * serverUrl / token / deviceName / androidId / boundAt
 */
class Prefs(ctx: Context) {
    private val appCtx = ctx.applicationContext
    private val sp: SharedPreferences =
        appCtx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    companion object {
        private const val FILE = "altalin"
        private const val KEY_SERVER = "server_url"
        private const val KEY_TOKEN = "token"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_DEVICE_NAME = "device_name"
        private const val KEY_ANDROID_ID = "android_id"
        private const val KEY_BOUND_AT = "bound_at"
        private const val KEY_THEME = "theme"
        private const val KEY_STATS_DAYS = "stats_days"
        private const val KEY_STATS_INTERVAL = "stats_interval"

        // 默认服务器
        const val DEFAULT_SERVER = "https://server.example/altalin"
    }

    /**
     * Writes are trimmed, and a blank stored value reads back as DEFAULT_SERVER, so setting "  "
     * effectively restores the default.
     */
    var serverUrl: String
        get() = (sp.getString(KEY_SERVER, "") ?: "").trim().ifEmpty { DEFAULT_SERVER }
        set(v) { sp.edit().putString(KEY_SERVER, v.trim()).apply() }

    /**
     * Reads are not trimmed and have no default; an empty token means unbound.
     */
    var token: String
        get() = sp.getString(KEY_TOKEN, "") ?: ""
        set(v) { sp.edit().putString(KEY_TOKEN, v.trim()).apply() }

    /** 随机 UUID，首次读取时生成并持久化 */
    var deviceId: String
        get() {
            val cur = sp.getString(KEY_DEVICE_ID, "") ?: ""
            // Any non-empty stored id is returned, so a UUID is generated only once; the setter
            // also ignores blank input.
            if (cur.isNotEmpty()) return cur
            val nv = UUID.randomUUID().toString()
            sp.edit().putString(KEY_DEVICE_ID, nv).apply()
            return nv
        }
        set(v) { if (v.isNotBlank()) sp.edit().putString(KEY_DEVICE_ID, v.trim()).apply() }

    /** 真正的 ANDROID_ID */
    val androidId: String
        get() {
            // The persisted value is returned first, so the system lookup runs only until a value
            // has been saved.
            val cur = sp.getString(KEY_ANDROID_ID, "") ?: ""
            if (cur.isNotEmpty()) return cur
            // A thrown exception or a null result both become "", which falls through to a random
            // UUID.
            val real = try {
                Settings.Secure.getString(appCtx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            } catch (e: Exception) { "" }
            // ANDROID_ID 取不到时退到一个稳定 UUID 持久化
            val nv = real.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
            sp.edit().putString(KEY_ANDROID_ID, nv).apply()
            return nv
        }

    /**
     * The Build.MODEL fallback is not persisted, so it is re-read on every get until a name is
     * set.
     */
    var deviceName: String
        get() = (sp.getString(KEY_DEVICE_NAME, "") ?: "").ifEmpty { Build.MODEL ?: "" }
        set(v) { sp.edit().putString(KEY_DEVICE_NAME, v.trim()).apply() }

    /** 绑定完成时间戳（ms） */
    var boundAt: Long
        get() = sp.getLong(KEY_BOUND_AT, 0L)
        set(v) { sp.edit().putLong(KEY_BOUND_AT, v).apply() }

    /** 主题模式，默认 auto */
    var themeMode: String
        get() = (sp.getString(KEY_THEME, "auto") ?: "").ifEmpty { "auto" }
        set(v) { sp.edit().putString(KEY_THEME, v).apply() }

    /** 仪表盘默认聚合天数 */
    var statsDays: Int
        get() = sp.getInt(KEY_STATS_DAYS, 7)
        set(v) { sp.edit().putInt(KEY_STATS_DAYS, v).apply() }

    /** 仪表盘自动刷新间隔（毫秒） */
    var statsInterval: Int
        get() = sp.getInt(KEY_STATS_INTERVAL, 15000)
        set(v) { sp.edit().putInt(KEY_STATS_INTERVAL, v).apply() }

    /**
     * Only the token is checked; boundAt may stay 0 while bound is true.
     */
    val bound: Boolean get() = token.isNotEmpty()

    /**
     * Server URL, ids, device name, theme and dashboard settings survive an unbind.
     */
    fun clearBinding() {
        sp.edit().remove(KEY_TOKEN).remove(KEY_BOUND_AT).apply()
    }
}
