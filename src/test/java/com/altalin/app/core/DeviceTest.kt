/*
 * Checks how Device.register and Device.recover write the server's answer into Prefs. An empty
 * field in the reply keeps the local value, and a refused call returns null and changes nothing.
 */
package com.altalin.app.core

import com.altalin.app.FixedServer
import com.altalin.app.ServerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    @get:Rule val srv = ServerRule()
    private val prefs get() = srv.prefs

    @Test fun registerKeepsDeviceIdOnEmptyIdAndSetsBoundAtOnce() = runBlocking {
        val id = prefs.deviceId
        // A preset boundAt of 5 must survive registering, so the stamp is only set when none
        // exists.
        prefs.boundAt = 5
        // The reply's empty id leaves the phone's own deviceId in place.
        FixedServer(200, """{"id": "", "token": "t1"}""").use { prefs.serverUrl = it.url
            assertEquals("t1", Device.register(Api(prefs), prefs, "0.0.1"))
        }
        assertEquals(listOf(id, "t1"), listOf(prefs.deviceId, prefs.token))
        assertEquals(5L, prefs.boundAt)
    }

    @Test fun failedRegisterOrRecoverChangesNothing() = runBlocking {
        prefs.token = "wrong"
        val id = prefs.deviceId
        // With token "wrong" the server refuses, so both calls return null.
        assertNull(Device.register(Api(prefs), prefs, "0.0.1"))
        assertNull(Device.recover(Api(prefs), prefs))
        assertEquals(listOf(id, "wrong", "0"), listOf(prefs.deviceId, prefs.token, prefs.boundAt.toString()))
    }

    @Test fun recoverTakesIdAndTokenAndKeepsNameWhenEmpty() = runBlocking {
        prefs.deviceName = "书房"
        // An empty name in the reply keeps the locally set name.
        FixedServer(200, """{"id": "d1", "token": "t2", "name": ""}""").use { prefs.serverUrl = it.url
            assertEquals("t2", Device.recover(Api(prefs), prefs))
        }
        assertEquals(listOf("d1", "t2", "书房"), listOf(prefs.deviceId, prefs.token, prefs.deviceName))
        assertTrue(prefs.boundAt > 0)
    }
}
