/*
 * Shows every entry of Modules.list as a vertically scrolling grid of DsTile cells, three per row.
 * A tap reports that module's id through onOpen.
 */
package com.altalin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 模块宫格：每行 3 格，不足处用空白补齐 */
@Composable
fun GridScreen(onOpen: (String) -> Unit) {
    val tiles = Modules.list
    // Scrolling comes before padding in the modifier chain, so the 16dp padding scrolls with the
    // tiles.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // chunked(3) can leave a short last row. With the two current modules, there is a single
        // row of two.
        tiles.chunked(3).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { m ->
                    Box(Modifier.weight(1f)) {
                        DsTile(m.icon, m.title) { onOpen(m.id) }
                    }
                }
                // Fills a short row with equally weighted spacers so each tile stays one third
                // wide. For a row of two, one spacer is added.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
