/*
 * Per-device summary counts; parseSummary fills a missing name from the id.
 */
package com.altalin.app.core

data class DeviceStat(
    val id: String, val name: String, val events: Int, val opens: Int, val dwellMs: Long,
)
