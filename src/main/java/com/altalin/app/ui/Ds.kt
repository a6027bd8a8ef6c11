/*
 * Small shared building blocks for the screens. Each reads its colours from LocalDs instead of
 * taking them as arguments. DsCard frames a titled group whose content is normally DsRows, and
 * each row draws its own top divider unless it is flagged first. DsChip and DsTile are tappable.
 * DsTile and the top bar draw icons through SvgIcon, which strokes a path written for a 24×24 box
 * at any size.
 */
package com.altalin.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 带标题的卡片，内容是一组 [DsRow]。 */
@Composable
fun DsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    val c = LocalDs.current
    // Clipping before the background rounds the fill. Padding after it keeps the content inside
    // the coloured card.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.surface).padding(14.dp)) {
        Text(title, color = c.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 6.dp))
        content()
    }
}

/** 一行「标签 — 值」；[first] 的行上方不画分隔线（每组的第一行）。 */
@Composable
fun DsRow(label: String, value: String, first: Boolean = false, valueColor: Color? = null, mono: Boolean = false) {
    val c = LocalDs.current
    // The divider is drawn above the row, so the first row of a card passes first = true to avoid
    // a line right under the title.
    if (!first) Box(Modifier.fillMaxWidth().height(1.dp).background(c.line))
    Row(Modifier.fillMaxWidth().padding(vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = c.muted, fontSize = 14.sp, modifier = Modifier.padding(end = 12.dp))
        // The value takes the width the label leaves and is right-aligned, so long values wrap in
        // that space while the label keeps its natural width.
        Text(value, color = valueColor ?: c.text, fontSize = 14.sp, textAlign = TextAlign.End,
            fontFamily = if (mono) FontFamily.Monospace else null, modifier = Modifier.weight(1f))
    }
}

@Composable
fun DsMuted(text: String, modifier: Modifier = Modifier, size: Int = 14) {
    Text(text, modifier, color = LocalDs.current.muted, fontSize = size.sp)
}

/** 可选中的小标签，选中时用 accent。 */
@Composable
fun DsChip(label: String, active: Boolean, onClick: () -> Unit) {
    val c = LocalDs.current
    // 50 is a percentage of the height, which gives a pill shape.
    val shape = RoundedCornerShape(50)
    // selectable puts the active flag into semantics as the selected state, which is what
    // isSelected() matches in tests. It comes before padding, so the padding is part of the tap
    // area.
    Text(label, color = if (active) Color.White else c.text, fontSize = 13.sp,
        modifier = Modifier.clip(shape).background(if (active) c.accent else c.surface)
            .border(1.dp, if (active) c.accent else c.line, shape)
            .selectable(active, onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp))
}

/** 首页宫格里的一格：模块图标 + 名称。 */
@Composable
fun DsTile(icon: String, title: String, onClick: () -> Unit) {
    val c = LocalDs.current
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.surface)
            .clickable(onClick = onClick).padding(vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SvgIcon(icon, 28.dp, c.accent)
        Text(title, color = c.text, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
    }
}

/** 按 24×24 视口描边绘制一条 [DsIcon] 的 SVG 路径。 */
@Composable
fun SvgIcon(path: String, size: Dp, tint: Color) {
    // Parsing runs again only when the path string changes, not on every recomposition.
    val p = remember(path) { PathParser().parsePathString(path).toPath() }
    Canvas(Modifier.size(size)) {
        // Scaling by width / 24 maps the 24-unit path onto the square canvas. For a 28dp tile icon
        // the factor is 28/24 ≈ 1.17, which also thickens the 1.8-unit stroke.
        scale(this.size.width / 24f, pivot = Offset.Zero) {
            drawPath(p, tint, style = Stroke(1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}
