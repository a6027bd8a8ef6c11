/*
 * Draws a scrollable statistics page from the state held by one StatsController and keeps that
 * state fresh while the screen is in the foreground. A lifecycle-gated effect calls refresh on
 * every resume and then on a timer. days and intervalMs are the effect's keys, so when the chips
 * change them through chooseDays and chooseInterval, the polling restarts. The status line and
 * cards only read updating, error, lastOkAt and summary from the controller. The private
 * formatters at the end turn durations, byte counts and timestamps into short Chinese labels.
 */
package com.altalin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.altalin.app.core.Api
import com.altalin.app.core.Prefs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 统计页：按所选天数读取汇总，可自动刷新 */
@Composable
fun StatsScreen(api: Api, prefs: Prefs) {
    val ds = LocalDs.current
    val scope = rememberCoroutineScope()
    // remember keeps one controller across recompositions; without it each recomposition would
    // build a fresh StatsController and drop the loaded summary.
    val s = remember { StatsController(api, prefs) }

    // 生命周期感知的轮询：Lifecycle.RESUMED 门控。
    //  - 仅在前台拉取（后台时协程随生命周期取消）
    //  - 进前台立刻拉一次，随后按 intervalMs 间隔继续拉
    //  - 间隔关掉（<=0）就只拉一次不进 while
    //  - 换 days / 换 intervalMs 会重启本协程（立刻拉一次）
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner, s.days, s.intervalMs) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            s.refresh()
            // The interval is read once per start of the block. Because a new intervalMs restarts
            // the effect, the loop never needs to re-read it.
            val interval = s.intervalMs
            if (interval <= 0) return@repeatOnLifecycle
            while (true) {
                // The delay only begins after refresh returns, so with 15000 the gap between
                // fetches is 15 s plus the time refresh takes.
                delay(interval.toLong())
                s.refresh()
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // 时间范围选择（7 / 30 天）
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            DsChip("近 7 天", s.days == 7) { s.chooseDays(7) }
            DsChip("近 30 天", s.days == 30) { s.chooseDays(30) }
        }
        // 自动刷新间隔
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            DsMuted("自动刷新", size = 13)
            DsChip("5 秒", s.intervalMs == 5000) { s.chooseInterval(5000) }
            DsChip("15 秒", s.intervalMs == 15000) { s.chooseInterval(15000) }
            DsChip("1 分", s.intervalMs == 60000) { s.chooseInterval(60000) }
            // The off chip counts as selected for any non-positive interval, not only 0, which
            // matches the <=0 check in the polling loop.
            DsChip("关", s.intervalMs <= 0) { s.chooseInterval(0) }
        }

        // 手动刷新 + 状态
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // A manual refresh runs in the composition's own scope, independent of the lifecycle
            // polling. The button is disabled while updating is true.
            Button(
                onClick = { scope.launch { s.refresh() } }, enabled = !s.updating,
                colors = ButtonDefaults.buttonColors(containerColor = ds.accent),
            ) { Text(if (s.updating) "刷新中…" else "手动刷新", fontSize = 14.sp) }
            // The first matching case wins. The loading text appears only on a first load with no
            // summary yet. An error outranks stale data and adds the last success time when
            // lastOkAt exists. Otherwise the last success time is shown ("—" if null), and an
            // interval of 15000 reads as 每 15 秒.
            val status = when {
                s.updating && s.summary == null -> "正在读取…"
                s.error != null -> "刷新失败：${s.error}" + (s.lastOkAt?.let { "（上次成功 ${fmtClock(it)}）" } ?: "")
                else -> "更新于 ${fmtClock(s.lastOkAt)}" +
                    (if (s.intervalMs > 0) " · 每 ${s.intervalMs / 1000} 秒自动刷新" else " · 自动刷新已关闭")
            }
            Text(status, color = if (s.error != null) ds.err else ds.muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
        }

        val sum = s.summary
        if (sum == null) {
            // With no summary, the card shows a reading message while updating and an empty-data
            // message otherwise.
            DsCard("总览") { DsMuted(if (s.updating) "正在从服务器读取…" else "还没有读到数据。", size = 14) }
        } else {
            // 总览
            DsCard("总览 · 近 ${sum.days} 天") {
                DsRow("事件总数", "${sum.events} 条", first = true)
                DsRow("累计停留", fmtMs(sum.dwellMs))
                // Missing byType keys count as 0, so an absent type still renders a row.
                DsRow("模块打开", "${sum.byType["open"] ?: 0} 次")
                DsRow("数据写入", "${sum.byType["write"] ?: 0} 次")
                DsRow("错误", "${sum.errorsCount} 次", valueColor = if (sum.errorsCount > 0) ds.err else null)
                DsRow("自定义事件", "${sum.customCount} 次")
            }

            // 各模块使用
            DsCard("各模块使用") {
                if (sum.modules.isEmpty()) DsMuted("这段时间还没有打开过任何模块。")
                else sum.modules.forEachIndexed { i, m ->
                    val w = if (m.writes > 0) " · 写 ${m.writes}" else ""
                    // The write count is appended only when it is positive, and first is set only
                    // for the row at index 0.
                    DsRow(m.module, "${m.opens} 次 · ${fmtMs(m.dwellMs)}$w", first = i == 0)
                }
            }

            // 各设备使用
            if (sum.devices.isNotEmpty()) {
                DsCard("各设备") {
                    sum.devices.forEachIndexed { i, d ->
                        DsRow(d.name, "${d.events} 事件 · ${d.opens} 次打开 · ${fmtMs(d.dwellMs)}", first = i == 0)
                    }
                }
            }

            // 数据盘点
            DsCard("数据盘点") {
                if (sum.data.isEmpty()) DsMuted("服务器上还没有存任何数据。")
                else {
                    sum.data.forEachIndexed { i, st ->
                        val rec = st.items?.let { " · $it 条" } ?: ""
                        DsRow(st.ns, "${fmtBytes(st.bytes)}$rec", first = i == 0)
                    }
                    // The total adds bytes across all namespaces, so 1024 and 512 give 1536, which
                    // fmtBytes shows as 1.5 KB.
                    val total = sum.data.sumOf { it.bytes }
                    DsRow("合计", fmtBytes(total))
                }
            }

            // 错误：次数 + 最近几条（time/info/ns）
            if (sum.errorsCount > 0) {
                DsCard("最近错误") {
                    sum.errorsRecent.forEachIndexed { i, e ->
                        DsRow(fmtIsoShort(e.t), e.info + (e.ns?.let { " · $it" } ?: ""), first = i == 0, valueColor = ds.err)
                    }
                }
            }

            // 自定义事件：次数 + 最近几条（time/module/v）
            if (sum.customCount > 0) {
                DsCard("最近自定义事件") {
                    sum.customRecent.forEachIndexed { i, c ->
                        DsRow(fmtIsoShort(c.t), "${c.module ?: "—"}" + (c.v?.let { " · $it" } ?: ""), first = i == 0)
                    }
                }
            }

            // 按天
            if (sum.daily.size > 1) {
                // This card appears only when daily has at least two entries. takeLast(7) keeps
                // the final seven in list order, so a 30-day range shows only its last seven
                // entries.
                DsCard("按天") {
                    sum.daily.takeLast(7).forEachIndexed { i, d ->
                        DsRow(d.date, "${d.opens} 次打开 · ${fmtMs(d.dwellMs)}", first = i == 0)
                    }
                }
            }

            DsCard("说明") {
                CompositionLocalProvider(
                    LocalTextStyle provides MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp)
                ) {
                    Text("本机不直接读模块数据，只向家庭服务器要统计（GET 你的服务器根/api/apps/activity/summary）。模块没接埋点前这里是空的——不影响其它模块正常用。")
                }
            }
        }
    }
}

// ----------------------------- 格式化工具 -----------------------------

/** 毫秒 → "5 分 12 秒" / "2 小时 5 分" / "12 秒" */
private fun fmtMs(ms: Long): String {
    // Units are cut by integer division. 312000 ms becomes 312 s and then 5 min, giving "5 分 12
    // 秒". 7500000 ms becomes 125 min, giving "2 小时 5 分" with the seconds dropped. Positive values
    // under 1000 ms still print "0 秒".
    if (ms <= 0) return "0 秒"
    val sec = (ms / 1000).toInt()
    if (sec < 60) return "$sec 秒"
    val min = sec / 60
    if (min < 60) return "$min 分 ${sec % 60} 秒"
    val h = min / 60
    return "$h 小时 ${min % 60} 分"
}

/** 字节数 → "1.2 MB" / "34.5 KB" / "812 B" */
private fun fmtBytes(b: Long): String = when {
    b < 1024 -> "$b B"
    // Locale.US fixes the decimal point. 1048575 bytes stays in this branch, while 1048576 moves
    // on to the MB branch and prints "1.00 MB".
    b < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", b / 1024.0)
    else -> String.format(Locale.US, "%.2f MB", b / 1024.0 / 1024.0)
}

/** 毫秒时间戳 → "HH:mm:ss" */
fun fmtClock(ms: Long?): String {
    if (ms == null) return "—"
    // No time zone is set on this formatter, so the clock is shown in the device's default zone. A
    // new formatter is built on every call.
    return SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(Date(ms))
}

/**
 * 毫秒时间戳 → "yyyy-MM-dd HH:mm"。
 * null / <=0 → "—"。用本地时区（与 [fmtClock] 一致）。
 */
fun fmtDateTime(ms: Long?): String {
    if (ms == null || ms <= 0L) return "—"
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(ms))
}

/**
 * ISO 8601 时间（如 "2024-06-01T08:30:05.123Z"）→ "MM-dd HH:mm"。
 * 解析失败就返回原串前 16 位（T 换成空格），不崩。
 */
private fun fmtIsoShort(iso: String): String {
    return try {
        // The pattern demands exactly three millisecond digits and a literal Z. A timestamp
        // without milliseconds makes parse throw, which sends it to the catch fallback. Parsing in
        // UTC lets the output below shift to local time.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val d = f.parse(iso) ?: return iso.take(16).replace('T', ' ')
        // The output formatter uses the default zone, so the displayed time is local. The fallback
        // string keeps the original UTC clock time.
        SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(d)
    } catch (e: Exception) {
        iso.take(16).replace('T', ' ')
    }
}
