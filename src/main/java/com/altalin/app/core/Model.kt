/*
 * Turns a summary JSON object into a Summary, reading each section on its own so a missing section
 * becomes empty and missing numbers become zero. Array entries that are not objects are skipped.
 * days is not read from the JSON but passed straight into the result.
 */
package com.altalin.app.core

import org.json.JSONObject

/** 解析汇总 JSON。 */
fun parseSummary(root: JSONObject, days: Int): Summary {
    val totals = root.optJSONObject("totals") ?: JSONObject()
    val bt = totals.optJSONObject("byType") ?: JSONObject()
    // The map keeps keys in the order the JSON iterator yields them; a non-numeric value becomes
    // 0.
    val byType = linkedMapOf<String, Int>().apply { for (k in bt.keys()) put(k, bt.optInt(k, 0)) }

    val modules = mutableListOf<ModuleStat>()
    root.optJSONArray("modules")?.let { a ->
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            modules += ModuleStat(o.optString("module"), o.optInt("opens"),
                o.optLong("dwellMs"), o.optInt("writes"))
        }
    }
    val data = mutableListOf<DataStat>()
    root.optJSONArray("data")?.let { a ->
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            data += DataStat(o.optString("ns"), o.optLong("bytes"),
                if (o.isNull("items")) null else o.optInt("items"), o.optString("updatedAt"))
        }
    }
    val errObj = root.optJSONObject("errors")
    val errCount = errObj?.optInt("count") ?: 0
    val errors = mutableListOf<ErrItem>()
    errObj?.optJSONArray("recent")?.let { a ->
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            errors += ErrItem(o.optString("t"),
                o.optString("info").ifEmpty { o.optString("type") },
                if (o.isNull("ns")) null else o.optString("ns"))
        }
    }
    val customObj = root.optJSONObject("custom")
    val customCount = customObj?.optInt("count") ?: 0
    val customRecent = mutableListOf<CustomItem>()
    customObj?.optJSONArray("recent")?.let { a ->
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            customRecent += CustomItem(o.optString("t"),
                if (o.isNull("module")) null else o.optString("module"),
                if (o.isNull("v")) null else o.opt("v")?.toString())
        }
    }
    val daily = mutableListOf<DayStat>()
    root.optJSONArray("daily")?.let { a ->
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            daily += DayStat(o.optString("date"), o.optInt("events"),
                o.optInt("opens"), o.optLong("dwellMs"))
        }
    }
    val devices = mutableListOf<DeviceStat>()
    root.optJSONArray("devices")?.let { a ->
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val id = o.optString("id")
            devices += DeviceStat(id,
                o.optString("name").ifEmpty { id.take(8) },
                o.optInt("events"), o.optInt("opens"), o.optLong("dwellMs"))
        }
    }

    // The error and custom counts come from each section's count field, independent of how many
    // recent items were parsed.
    return Summary(
        days, totals.optInt("events"), totals.optLong("dwellMs"), byType, modules, data,
        errCount, errors, customCount, customRecent, devices, daily, root.optString("generatedAt"))
}
