/*
 * Runs a diagnostics screen: when the screen enters composition, one coroutine times a server ping
 * and then, only if the ping succeeded, writes a "diag" record tagged with a random seq and reads
 * it back. Each result goes into a remembered state variable, and the cards below read those
 * variables, so the UI recomposes as each step finishes. A third card reads device, build, screen,
 * theme and pending-sync values directly during composition, and a last card holds fixed
 * explanatory text.
 */
package com.altalin.app.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altalin.app.BuildConfig
import com.altalin.app.core.Api
import com.altalin.app.core.Prefs
import com.altalin.app.core.Tracker
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun DiagScreen(prefs: Prefs, api: Api) {
    val ds = LocalDs.current
    val config = LocalConfiguration.current
    val density = LocalDensity.current

    // loading starts true so the version row shows a dash, not the unknown label, until the effect
    // ends.
    var loading by remember { mutableStateOf(true) }
    var pingErr by remember { mutableStateOf<String?>(null) }
    var pingMs by remember { mutableStateOf<Long?>(null) }
    var serverVersion by remember { mutableStateOf<String?>(null) }
    var serverTime by remember { mutableStateOf<String?>(null) }
    var rtMs by remember { mutableStateOf<Long?>(null) }
    var rtOk by remember { mutableStateOf<Boolean?>(null) }
    var rtNote by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once while the screen stays in composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        loading = true; pingErr = null; pingMs = null; rtMs = null; rtOk = null; rtNote = null
        // t0 is taken before the switch to IO, so pingMs includes the dispatcher hand-off as well
        // as the call itself.
        val t0 = System.currentTimeMillis()
        try {
            val r = withContext(Dispatchers.IO) { api.ping() }
            pingMs = System.currentTimeMillis() - t0
            // optString yields an empty string for a missing key, and ifEmpty turns that into null
            // so the rows fall back to placeholders.
            serverVersion = r.optString("version").ifEmpty { null }
            // A UTC timestamp with milliseconds and a trailing Z is reformatted without
            // milliseconds in the device's default time zone. A parse failure makes runCatching
            // return null, so the row shows a dash.
            serverTime = r.optString("ts").ifEmpty { null }?.let { ts ->
                runCatching {
                    val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                    f.timeZone = TimeZone.getTimeZone("UTC")
                    val d = f.parse(ts)
                    if (d != null) SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(d) else ts
                }.getOrNull()
            }
        } catch (e: Exception) { pingErr = e.message ?: "连不上" }

        if (pingErr == null) {
            // The random seq, below one billion, marks this write, so a matching readback shows
            // the read returned this write rather than an older record.
            val seq = (Math.random() * 1_000_000_000).toLong()
            val at = System.currentTimeMillis()
            val t1 = System.currentTimeMillis()
            try {
                val got = withContext(Dispatchers.IO) {
                    api.putData("diag", JSONObject().put("at", at).put("seq", seq)
                        .put("from", "android").put("appVersion", BuildConfig.VERSION_NAME))
                    api.getData("diag")
                }
                // A null readback makes the safe call yield null, which never equals seq, so it
                // counts as a mismatch.
                val ok = got?.optLong("seq") == seq
                rtMs = System.currentTimeMillis() - t1
                rtOk = ok
                rtNote = if (ok) "数据一致（seq 对得上）" else "读回内容不一致"
            } catch (e: Exception) {
                // rtMs stays null on failure, and the card shows the note instead of a time.
                rtOk = false; rtNote = e.message ?: "写入失败"
            }
        }
        // Cleared after both steps, whether they succeeded or failed.
        loading = false
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        DsCard("服务器连通") {
            // Shows the error text first, then the measured time, then the in-progress label.
            val shown = pingErr ?: pingMs?.let { "$it ms" } ?: "测量中…"
            DsRow("往返延迟", shown, mono = true, valueColor = if (pingErr != null) ds.err else null)
            DsRow("服务端版本", serverVersion ?: if (loading) "—" else "未知")
            DsRow("服务器时间", serverTime ?: "—")
        }
        DsCard("数据往返") {
            val shown = when {
                // Checked first because rtOk stays null when the round trip is skipped.
                pingErr != null -> "跳过（未连通）"
                rtOk == true -> "成功 " + (rtMs ?: 0) + " ms"
                rtOk == false -> rtNote ?: "失败"
                else -> "测试中…"
            }
            DsRow("写入 → 读回", shown, mono = true,
                valueColor = when (rtOk) { true -> ds.ok; false -> ds.err; null -> null })
            DsRow("上传", if (rtOk == true) "已同步" else if (rtOk == false) "未成功" else "—")
            DsRow("来源", if (rtOk == true) "服务器" else "—")
        }
        DsCard("本机环境") {
            DsRow("应用版本", "${BuildConfig.VERSION_NAME}（${BuildConfig.VERSION_CODE}）", mono = true)
            DsRow("机型", "${Build.MANUFACTURER} ${Build.MODEL}")
            DsRow("安卓", "Android ${Build.VERSION.RELEASE}（API ${Build.VERSION.SDK_INT}）")
            val w = config.screenWidthDp; val h = config.screenHeightDp
            // dp is converted with the current density and truncated, e.g. 360 dp at density 3.0
            // gives 1080 px.
            val pxW = with(density) { w.dp.toPx() }.toInt()
            val pxH = with(density) { h.dp.toPx() }.toInt()
            DsRow("屏幕", "$w × $h dp / $pxW × $pxH px")
            // Any theme value other than light or dark shows the follow-system label.
            DsRow("主题", when (prefs.themeMode) { "light" -> "浅色"; "dark" -> "深色"; else -> "跟随系统" })
            DsRow("待同步", "${Tracker.pendingCount()} 项")
        }
        DsCard("说明") {
            Text("连通＝能连上你的服务器；数据往返＝一份确认用的数据来回一次，证明「上传 ↔ 服务器」这条路真的通。"
                    + "点返回键回设置页（有未同步的改动会卡一下，等上传完再走——不能上传就先别换，避免丢数据）。",
                style = MaterialTheme.typography.bodySmall, color = ds.muted, lineHeight = 19.sp)
        }
    }
}
