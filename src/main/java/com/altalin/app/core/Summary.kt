package com.altalin.app.core

/** Summary payload. */
data class Summary(
    val days: Int,
    val events: Int,
    val dwellMs: Long,
    val byType: Map<String, Int>,
    val modules: List<ModuleStat>,
    val data: List<DataStat>,
    val errorsCount: Int,
    val errorsRecent: List<ErrItem>,
    val customCount: Int,
    val customRecent: List<CustomItem>,
    val devices: List<DeviceStat>,
    val daily: List<DayStat>,
    val generatedAt: String
)
