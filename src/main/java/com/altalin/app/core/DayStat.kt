/*
 * One day's activity totals: event count, opens and dwell time in milliseconds.
 */
package com.altalin.app.core

data class DayStat(val date: String, val events: Int, val opens: Int, val dwellMs: Long)
