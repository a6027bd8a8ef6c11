/*
 * Queues module open and close events in memory, each stamped with the current UTC time, and posts
 * them in batches. flush holds a mutex so only one runs at a time. It copies the queue, posts the
 * copy, and only then removes it, so if the post throws, every event stays queued for the next
 * flush.
 */
package com.altalin.app.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 模块使用埋点：open/close 先入队，flush 时批量上报；未被服务器接收的留在队里（待同步）。 */
object Tracker {
    private val queue = mutableListOf<JSONObject>()
    // One flush at a time, so two callers never post the same events twice.
    private val flushing = Mutex()

    fun open(module: String) = add(JSONObject().put("type", "open").put("module", module))

    fun close(module: String, dwellMs: Long) =
        add(JSONObject().put("type", "close").put("module", module).put("dwellMs", dwellMs))

    fun pendingCount(): Int = synchronized(queue) { queue.size }

    /** 发出当前队列；失败时事件留在队里，[ApiError] 交给调用方。 */
    suspend fun flush(api: Api) = flushing.withLock {
        withContext(Dispatchers.IO) {
            val batch = synchronized(queue) { queue.toList() }
            flushBatch(api, batch)
            // This drops exactly what was sent: add only appends, and only flush removes, under
            // the mutex. With 3 queued and 2 more added during the post, those 2 remain.
            synchronized(queue) { queue.subList(0, batch.size).clear() }
        }
    }

    private fun add(e: JSONObject) {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        e.put("t", f.format(Date()))
        synchronized(queue) { queue += e }
    }
}

/** 把当前批次发给服务端。 */
internal fun flushBatch(api: Api, batch: List<JSONObject>) {
    api.postEvents(batch)
}
