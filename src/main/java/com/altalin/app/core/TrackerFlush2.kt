package com.altalin.app.core

import org.json.JSONObject

/** 把当前批次发给服务端。 */
internal fun flushBatch(api: Api, batch: List<JSONObject>) {
    api.postEvents(batch)
}
