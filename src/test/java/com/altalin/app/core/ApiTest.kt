/*
 * Checks how Api turns HTTP results into ApiError messages or null. It uses HomeServer for real
 * replies and FixedServer for status codes that HomeServer never sends. Each ApiError message is
 * compared word for word.
 */
package com.altalin.app.core

import androidx.test.core.app.ApplicationProvider
import com.altalin.app.FixedServer
import com.altalin.app.ServerRule
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @get:Rule val srv = ServerRule()
    private val prefs get() = srv.prefs

    /**
     * This returns the message of the ApiError that the call must throw.
     */
    private fun error(call: () -> Unit) = assertThrows(ApiError::class.java) { call() }.message

    @Test fun unknownTokenIsRefused() {
        prefs.token = "wrong"
        // The same 401 gets a different message depending on which call made it.
        assertEquals("令牌不对，服务器拒绝了", error { Api(prefs).ping() })
        assertEquals("令牌不对（401）", error { Api(prefs).getData("diag") })
        assertEquals("令牌无效", error { Api(prefs).registerDevice(JSONObject()) })
    }

    /**
     * A 404 from reading data or recovering a device gives null instead of throwing.
     */
    @Test fun notFoundIsNull() {
        prefs.token = ServerRule.MASTER
        assertNull(Api(prefs).getData("never-written"))
        assertNull(Api(prefs).recoverDevice("unknown"))
    }

    @Test fun otherStatusCodesBecomeMessages() {
        FixedServer(500, "").use { prefs.serverUrl = it.url; prefs.token = "t"
            assertEquals("服务器返回 500", error { Api(prefs).ping() })
            assertEquals("读取统计失败：500", error { Api(prefs).statsSummary(7) })
        }
        FixedServer(403, "").use { prefs.serverUrl = it.url
            assertEquals("这台设备已被吊销", error { Api(prefs).registerDevice(JSONObject()) })
        }
        FixedServer(429, "").use { prefs.serverUrl = it.url
            assertEquals("尝试太频繁，等一分钟再试", error { Api(prefs).recoverDevice("a") })
        }
    }

    @Test fun noServerAndNoEvents() {
        FixedServer(500, "").use { prefs.serverUrl = it.url
            Api(prefs).postEvents(emptyList())
            // An empty event list makes no request at all.
            assertEquals(0, it.hits)
        }
        // Port 0 picks a free port and the socket is closed at once, so nothing listens there and
        // the connection is refused.
        prefs.serverUrl = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        assertEquals("连不上服务器，检查网络或地址", error { Api(prefs).health() })
    }
}
