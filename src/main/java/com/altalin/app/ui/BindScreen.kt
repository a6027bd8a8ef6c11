/*
 * Shows the first-run pairing form and runs the check that binds this phone to a server. The user
 * types a token, and can also type a server URL in a field that stays hidden until toggled.
 * Pressing the button saves both to prefs, pings the server on the IO dispatcher, records the bind
 * time, registers the device and then calls onBound. Any exception clears the stored binding and
 * shows the error text. While the check runs, the busy flag turns off every input and both
 * buttons.
 */
package com.altalin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altalin.app.BuildConfig
import com.altalin.app.core.Api
import com.altalin.app.core.Device
import com.altalin.app.core.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun BindScreen(prefs: Prefs, api: Api, onBound: () -> Unit) {
    val c = LocalDs.current
    val scope = rememberCoroutineScope()
    // The URL starts from the saved server address so an earlier value is reused, while the token
    // always starts empty.
    var url by remember { mutableStateOf(prefs.serverUrl) }
    var token by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // msg and ok drive the status line at the bottom: a null msg hides it, and ok picks the
    // success or error colour.
    var msg by remember { mutableStateOf<String?>(null) }
    var ok by remember { mutableStateOf(false) }
    var showUrl by remember { mutableStateOf(false) }   // 默认藏起来

    Column(
        Modifier.fillMaxSize().background(c.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The inner column is capped at 420dp so the form stays narrow on wide screens. The outer
        // column centres it and scrolls when space runs short.
        Column(Modifier.fillMaxWidth().widthIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("梦·工作站", color = c.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(
                "第一次打开要连一次你的服务器：填主令牌（桌面令牌簿里第一行）。校验通过后，服务器会给这台手机发一把专属令牌，以后点开直接进；卸载重装也会自动认领回来，不用再输。",
                color = c.muted, fontSize = 14.sp, lineHeight = 22.sp,
            )
            // Input is trimmed on every change, so pasted tokens lose surrounding whitespace and a
            // token of only spaces becomes empty.
            OutlinedTextField(
                value = token, onValueChange = { token = it.trim() },
                label = { Text("访问令牌") }, singleLine = true, enabled = !busy,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            // Hiding this field keeps the url state, so collapsing it does not throw away an
            // edited address.
            if (showUrl) OutlinedTextField(
                value = url, onValueChange = { url = it.trim() }, label = { Text("服务器地址") },
                singleLine = true, enabled = !busy,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                modifier = Modifier.fillMaxWidth(),
            )
            Button(
                onClick = {
                    if (token.isBlank()) { msg = "先填访问令牌"; ok = false; return@Button }
                    busy = true; msg = "正在校验…"; ok = false
                    scope.launch {
                        // Both values are stored before the ping, and the catch branch below
                        // undoes this with clearBinding.
                        prefs.serverUrl = url; prefs.token = token   // 临时落盘用于校验；失败会清掉
                        try {
                            withContext(Dispatchers.IO) { api.ping() }   // 校验
                            // Reached only when ping returned without throwing, so the timestamp
                            // marks a successful check.
                            prefs.boundAt = System.currentTimeMillis()   // 记下绑定时间
                            Device.register(api, prefs, BuildConfig.VERSION_NAME) // 注册本机
                            msg = "已配对，本机令牌已就位"; ok = true
                            onBound()
                        } catch (e: Exception) {
                            // If the exception has no message, a generic failure text is shown.
                            // The finally block resets busy on both the success and failure paths.
                            prefs.clearBinding(); msg = e.message ?: "校验失败"; ok = false
                        } finally { busy = false }
                    }
                },
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = c.accent),
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) { Text(if (busy) "校验中…" else "连接", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
            TextButton(onClick = { showUrl = !showUrl }, enabled = !busy) {
                Text(if (showUrl) "收起服务器地址" else "改服务器地址", color = c.muted, fontSize = 13.sp)
            }
            // Shows nothing until the first button press sets msg.
            msg?.let { Text(it, color = if (ok) c.ok else c.err, fontSize = 14.sp) }
        }
    }
}
