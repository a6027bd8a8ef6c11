/*
 * Renders a scrollable settings screen made of cards for the server connection, the device name,
 * the theme, the sync and sign-out actions, and an about note. Field values and button progress
 * live in remembered Compose state, seeded from prefs and Tracker. Network calls run in coroutines
 * from rememberCoroutineScope, with api.ping moved to Dispatchers.IO. Connection status, theme and
 * unbinding are reported to the caller through callbacks, so the caller owns them and passes them
 * back in as online and themeMode.
 */
package com.altalin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altalin.app.core.Api
import com.altalin.app.core.Prefs
import com.altalin.app.core.Tracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SettingsScreen(
    prefs: Prefs,
    api: Api,
    themeMode: String,
    online: Boolean?,
    onThemeChanged: (String) -> Unit,
    onStatus: (Boolean) -> Unit,
    onUnbind: () -> Unit,
) {
    // c supplies the accent, ok, err and muted colours used throughout the screen.
    val c = LocalDs.current
    val scope = rememberCoroutineScope()
    // remember seeds these fields only on first composition, so later prefs changes made elsewhere
    // do not refresh them while the screen stays shown.
    var deviceName by remember { mutableStateOf(prefs.deviceName) }
    var server by remember { mutableStateOf(prefs.serverUrl) }
    var syncing by remember { mutableStateOf(false) }
    var syncMsg by remember { mutableStateOf<String?>(null) }
    var syncOk by remember { mutableStateOf(false) }
    // The pending count is read once here and refreshed afterwards only by the sync button.
    var pending by remember { mutableStateOf(Tracker.pendingCount()) }
    var saving by remember { mutableStateOf(false) }
    var saveMsg by remember { mutableStateOf<String?>(null) }
    var saveOk by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        DsCard("连接") {
            OutlinedTextField(
                value = server, onValueChange = { server = it },
                label = { Text("服务器地址") },
                singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            )
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The button is disabled while saving is true, so only one save-and-test runs at a
                // time.
                Button(
                    onClick = {
                        saving = true; saveMsg = null
                        scope.launch {
                            // The address is written to prefs before the ping, so it stays saved
                            // even when the test fails.
                            prefs.serverUrl = server
                            // Reading the address back makes the field and the success message
                            // show the value as prefs returns it, not only as it was typed.
                            server = prefs.serverUrl
                            try {
                                // Any exception from the ping lands in the catch, which reports
                                // offline and shows the exception message, or the fallback text
                                // when the message is null.
                                withContext(Dispatchers.IO) { api.ping() }
                                onStatus(true); saveOk = true; saveMsg = "已切换到 ${prefs.serverUrl}"
                            } catch (e: Exception) {
                                onStatus(false); saveOk = false; saveMsg = e.message ?: "连不上"
                            } finally {
                                // finally re-enables the button whether the ping succeeded or
                                // failed.
                                saving = false
                            }
                        }
                    },
                    enabled = !saving,
                    colors = ButtonDefaults.buttonColors(containerColor = c.accent),
                ) { Text(if (saving) "测试中…" else "保存并测试", fontSize = 14.sp) }
                saveMsg?.let { Text(it, color = if (saveOk) c.ok else c.err, fontSize = 12.sp) }
            }
            // A null online means the status is not known yet, so the probing label is shown.
            DsRow("状态", when (online) { true -> "已连接"; false -> "未连接"; else -> "探测中…" }, true)
            DsRow("待同步", "$pending 项")
            DsRow("已装模块", "${Modules.list.size} 个")
            // Only prefixes are displayed: the first 8 characters of the device ID and the first 6
            // of the token.
            DsRow("设备 ID", prefs.deviceId.take(8))
            DsRow("本机令牌", "${prefs.token.take(6)}…（完整见桌面令牌簿）")
            // A boundAt of 0 or less is passed as null, which marks the screen as never bound.
            DsRow("绑定时间", fmtDateTime(prefs.boundAt.takeIf { it > 0L }))
        }
        DsCard("设备") {
            OutlinedTextField(
                value = deviceName,
                onValueChange = { deviceName = it; prefs.deviceName = it },
                label = { Text("设备名") },
                singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            )
            DsMuted("这个名字会出现在服务端的设备清单里，方便区分是哪台手机。", Modifier, 12)
        }
        DsCard("外观") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The highlighted chip comes from comparing themeMode with "auto", "light" or
                // "dark". It moves only after the caller feeds the new mode back in.
                DsChip("跟随系统", active = themeMode == "auto") { onThemeChanged("auto") }
                DsChip("浅色", active = themeMode == "light") { onThemeChanged("light") }
                DsChip("深色", active = themeMode == "dark") { onThemeChanged("dark") }
            }
        }
        DsCard("操作") {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(
                    onClick = {
                        syncing = true; syncMsg = null
                        scope.launch {
                            // The count is refreshed before the ping, so it is current even if the
                            // sync then fails.
                            pending = Tracker.pendingCount()
                            try {
                                withContext(Dispatchers.IO) { api.ping() }
                                // flush runs only after a successful ping, on the coroutine's own
                                // context rather than inside the IO block. If it throws, the
                                // failure message is shown.
                                Tracker.flush(api)
                                pending = Tracker.pendingCount(); onStatus(true); syncOk = true; syncMsg = "同步完成"
                            } catch (e: Exception) {
                                onStatus(false); syncOk = false; syncMsg = e.message ?: "同步失败"
                            } finally {
                                syncing = false
                            }
                        }
                    },
                    enabled = !syncing,
                    colors = ButtonDefaults.buttonColors(containerColor = c.accent),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (syncing) "同步中…" else "立即同步", fontSize = 15.sp) }
            }
            // Unbinding is handed straight to the caller, with no confirmation step on this
            // screen.
            OutlinedButton(
                onClick = onUnbind,
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            ) { Text("退出（清除本机令牌）", color = c.err, fontSize = 15.sp) }
            // syncMsg is cleared at the start of each sync, so only the latest result is shown.
            syncMsg?.let {
                Text(it, Modifier.padding(top = 8.dp), color = if (syncOk) c.ok else c.err, fontSize = 13.sp)
            }
            DsMuted("退出只清掉本机的令牌，服务器上的数据一条不动。", Modifier.padding(top = 8.dp), 12)
        }
        DsCard("关于") {
            Text("AI Dream Station", color = c.muted, fontSize = 12.sp)
            Text("你用得越久，它越好用。", color = c.muted, fontSize = 12.sp)
        }
    }
}
