/*
 * Gates the app behind a one-time startup check and a binding step, then shows the main shell.
 * While booting, it either re-registers a bound device (when the ping's auth is master or device)
 * or tries to recover an unbound one. Once bound, a Scaffold switches content on the remembered
 * screen state, with a top bar and a bottom tab row. While the UI is resumed, the online flag is
 * refreshed by a health probe about once a second. Each module screen is timed through Tracker
 * from entry until the screen changes, and pending reports are then flushed.
 */
package com.altalin.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.altalin.app.BuildConfig
import com.altalin.app.core.Api
import com.altalin.app.core.Device
import com.altalin.app.core.Prefs
import com.altalin.app.core.Tracker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun AppRoot(prefs: Prefs, themeMode: String, onThemeChanged: (String) -> Unit) {
    val c = LocalDs.current
    val api = remember { Api(prefs) }
    var bound by remember { mutableStateOf(prefs.bound) }
    var booting by remember { mutableStateOf(true) }

    // 冷启动：重新写入服务器地址，再验证绑定
    LaunchedEffect(Unit) {
        // Re-runs the Prefs setter with the stored value before any request in this effect is
        // made.
        prefs.serverUrl = prefs.serverUrl
        // An exception from ping, register or recover skips the rest of the check but still
        // reaches booting = false, so a failed network never leaves the boot screen up.
        try {
            if (prefs.bound) {
                // 认证方式为 master 或 device 时重新登记设备
                val probe = withContext(Dispatchers.IO) { probeBinding(api) }
                val auth = probe.optString("auth")
                if (auth == "master" || auth == "device") {
                    Device.register(api, prefs, BuildConfig.VERSION_NAME)
                }
            } else {
                // 未绑定时尝试找回设备绑定
                if (Device.recover(api, prefs) != null) bound = true
            }
        } catch (_: Exception) { /* 异常不影响启动 */ }
        booting = false
    }

    if (booting) {
        BootScreen()
        return
    }
    if (!bound) {
        BindScreen(prefs, api) { bound = true }
        return
    }

    // screen and online are remembered only past the early returns. When binding is cleared they
    // leave composition, so after rebinding the app starts again at Home with an unknown online
    // state.
    var screen by remember { mutableStateOf(Screen.Home) }
    // null=未知 true=在线 false=离线
    var online by remember { mutableStateOf<Boolean?>(null) }

    // 界面处于前台时轮询网络状态
    val lifecycleOwner = LocalLifecycleOwner.current
    // repeatOnLifecycle cancels the loop when the UI leaves RESUMED and restarts it on resume, so
    // each resume probes at once. online keeps its last value while paused. The period is one
    // second plus the probe's own duration.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            online = probeNetwork(api)
            while (true) {
                delay(1000)
                online = probeNetwork(api)
            }
        }
    }

    // 进入模块页开始计时；离开时记录停留时长并上报
    LaunchedEffect(screen) {
        // Screens without a module skip tracking. Because the effect is keyed on screen, any
        // screen change cancels it and runs the finally block.
        val mod = screen.module ?: return@LaunchedEffect
        val entered = System.currentTimeMillis()
        Tracker.open(mod)
        try {
            awaitCancellation()
        } finally {
            // Elapsed milliseconds: for example, entering at 10000 and leaving at 25500 reports
            // 15500.
            Tracker.close(mod, System.currentTimeMillis() - entered)
            // The coroutine is already cancelled here, so without NonCancellable the suspending
            // flush would be abandoned at its first suspension.
            withContext(NonCancellable) { flushReports(api) }
        }
    }

    // On Home the handler is disabled, so back falls through to the system.
    BackHandler(enabled = screen != Screen.Home) { screen = Screen.Home }

    Scaffold(
        topBar = { AppTopBar(c, screen, online) { screen = Screen.Settings } },
        bottomBar = {
            Column(
                Modifier.background(c.surface).windowInsetsPadding(WindowInsets.navigationBars)
            ) {
                Box(Modifier.fillMaxWidth().height(1.dp).background(c.line))
                Row(Modifier.fillMaxWidth().height(58.dp)) {
                    // Settings has no tab of its own and is reached from the top bar, so Home
                    // stays highlighted there.
                    DsTab("首页", DsIcon.Home,
                        screen == Screen.Home || screen == Screen.Settings) { screen = Screen.Home }
                    // One tab per module; it is active when the current screen's module equals its
                    // id.
                    Modules.list.forEach { m ->
                        DsTab(m.title, m.icon, screen.module == m.id) {
                            screen = Screen.ofModule(m.id)
                        }
                    }
                }
            }
        },
        containerColor = c.bg,
    ) { pad ->
        Box(Modifier.padding(pad)) {
            when (screen) {
                Screen.Home -> GridScreen { screen = Screen.ofModule(it) }
                Screen.Stats -> StatsScreen(api, prefs)
                Screen.Diag -> DiagScreen(prefs, api)
                Screen.Settings -> SettingsScreen(
                    prefs, api, themeMode, online,
                    onThemeChanged, { online = it }, {
                        // Clearing the stored binding and flipping bound brings back BindScreen.
                        // Resetting to Home keeps later rebinding from opening on Settings.
                        prefs.clearBinding()
                        bound = false
                        screen = Screen.Home
                    },
                )
            }
        }
    }
}

/** 冷启动时的绑定探测：ping 的应答，其 auth 决定是否重新登记。 */
private fun probeBinding(api: Api): JSONObject = api.ping()

/** 服务器是否应答 /api/health；任何错误都算离线。 */
private suspend fun probeNetwork(api: Api): Boolean = withContext(Dispatchers.IO) {
    // The health reply is ignored; only whether the call throws decides the result.
    try { api.health(); true } catch (_: Exception) { false }
}

/** 上报埋点；失败不影响离开模块，事件留待下次同步。 */
private suspend fun flushReports(api: Api) {
    // A flush failure is swallowed so leaving a module never throws from the finally block.
    try { Tracker.flush(api) } catch (_: Exception) { }
}

/**
 * Shown only while the startup check in AppRoot is still running.
 */
@Composable
private fun BootScreen() {
    val c = LocalDs.current
    Column(
        Modifier.fillMaxSize().background(c.bg),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("梦·工作站", color = c.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Text("正在连接…", color = c.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
    }
}

@Composable
private fun RowScope.DsTab(label: String, icon: String, active: Boolean, onClick: () -> Unit) {
    val c = LocalDs.current
    // weight(1f) splits the row evenly: Home plus three modules gives each tab a quarter of the
    // width. The 58dp height matches the row.
    Column(
        Modifier.weight(1f).height(58.dp).clickable(onClick = onClick).padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The icon and the label share the tint, so the active tab is marked by the accent colour
        // alone.
        val tint = if (active) c.accent else c.muted
        SvgIcon(icon, 20.dp, tint)
        Text(label, color = tint, fontSize = 11.sp)
    }
}
