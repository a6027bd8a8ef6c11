/*
 * List order sets grid order, and each id is what onOpen receives.
 */
package com.altalin.app.ui

object Modules {
    val list = listOf(
        ModuleDef("stats", "统计", DsIcon.Note),
        ModuleDef("diag", "自检", DsIcon.Diag),
    )
}
