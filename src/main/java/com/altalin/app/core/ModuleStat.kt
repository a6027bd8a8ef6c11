/*
 * Per-module summary counts: opens, dwell time in milliseconds and writes.
 */
package com.altalin.app.core

data class ModuleStat(val module: String, val opens: Int, val dwellMs: Long, val writes: Int)
