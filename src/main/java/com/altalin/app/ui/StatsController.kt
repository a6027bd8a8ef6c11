package com.altalin.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.altalin.app.core.Api
import com.altalin.app.core.Prefs
import com.altalin.app.core.Summary
import com.altalin.app.core.Tracker
import com.altalin.app.core.parseSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 统计页控制器：范围/刷新间隔 + 单 flight 刷新 */
class StatsController(private val api: Api, private val prefs: Prefs) {
    var days by mutableStateOf(prefs.statsDays)
    var intervalMs by mutableStateOf(prefs.statsInterval)
    var summary by mutableStateOf<Summary?>(null)
    var error by mutableStateOf<String?>(null)
    var lastOkAt by mutableStateOf<Long?>(null)
    var updating by mutableStateOf(false)

    private var inflight: Int? = null   // range being fetched; null when idle

    /**
     * Persists right away but does not start a refresh by itself.
     */
    fun chooseDays(d: Int) { days = d; prefs.statsDays = d }
    fun chooseInterval(v: Int) { intervalMs = v; prefs.statsInterval = v }

    suspend fun refresh() {
        // The check and the set have no suspension point between them, so a second call on the
        // same thread for the same range returns at once.
        val d = days
        if (inflight == d) return    // 单 flight：同一范围已有刷新在进行时直接返回
        inflight = d
        updating = true
        try {
            // If this flush throws, the summary request is skipped and only the error is recorded.
            Tracker.flush(api)
            val body = withContext(Dispatchers.IO) { api.statsSummary(d) }
            // The range changed meanwhile: the refresh for the new range stores its own result.
            if (d != days) return
            summary = parseSummary(body, d)
            error = null
            // Set only on success, so it keeps the time of the last good data.
            lastOkAt = System.currentTimeMillis()
        } catch (e: Exception) {
            // 保留上次成功的数据，只记录错误
            if (d == days) error = e.message ?: "读取失败"
        } finally {
            // Reset in finally so a failed or cancelled refresh never blocks later ones.
            if (inflight == d) { inflight = null; updating = false }
        }
    }
}
