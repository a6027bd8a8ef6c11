/*
 * Draws the top bar: a surface-coloured column padded below the status bar, holding a 52dp row
 * with the screen title, a connection label and a settings gear, then a 1dp divider line; tapping
 * the gear only calls onSettings.
 */
package com.altalin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 顶栏：页面标题、服务器状态、进入设置的齿轮。内容延伸到状态栏下，这里自己让开。 */
@Composable
fun AppTopBar(c: DsColors, screen: Screen, online: Boolean?, onSettings: () -> Unit) {
    // The background comes before the inset padding, so the surface colour also fills the strip
    // under the status bar while the row starts below it.
    Column(Modifier.background(c.surface).windowInsetsPadding(WindowInsets.statusBars)) {
        Row(
            Modifier.fillMaxWidth().height(52.dp).padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(screen.title, color = c.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f))
            // null means not known yet and is shown as probing in the muted colour; true and false
            // pick the ok or err colour.
            Text(when (online) { true -> "已连接"; false -> "未连接"; else -> "探测中…" },
                color = when (online) { true -> c.ok; false -> c.err; else -> c.muted }, fontSize = 12.sp)
            // The 44dp box is a larger tap target than the 22dp icon. Tests find the gear by its
            // content description.
            Box(
                Modifier.size(44.dp).clickable(onClick = onSettings).semantics { contentDescription = "设置" },
                contentAlignment = Alignment.Center,
            ) { DsIcon.Gear.forEach { SvgIcon(it, 22.dp, c.muted) } }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.line))
    }
}
