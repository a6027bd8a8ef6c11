/*
 * Per-namespace storage figures: byte size, optional item count, update time as text.
 */
package com.altalin.app.core

data class DataStat(val ns: String, val bytes: Long, val items: Int?, val updatedAt: String)
