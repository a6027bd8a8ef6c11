/*
 * Groups nine Color values into one data class, giving value equality and copy().
 */
package com.altalin.app.ui

import androidx.compose.ui.graphics.Color

data class DsColors(
    val bg: Color, val surface: Color, val text: Color, val muted: Color,
    val line: Color, val accent: Color, val ok: Color, val warn: Color, val err: Color,
)
