/*
 * Checks that a failed flush keeps the queued events and that a later successful flush sends them
 * all once. Their dwell time shows up in the server summary.
 */
package com.altalin.app.core

import com.altalin.app.ServerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackerTest {
    @get:Rule val srv = ServerRule()

    @Test fun failedFlushKeepsEventsUntilOneSucceeds() = runBlocking {
        val prefs = srv.prefs.apply { token = ServerRule.MASTER }
        Tracker.open("diag")
        Tracker.close("diag", 1200)
        prefs.serverUrl = srv.server.url + "/down"
        // The /down prefix makes the post answer 404, which surfaces as ApiError.
        assertThrows(ApiError::class.java) { runBlocking { Tracker.flush(Api(prefs)) } }
        assertEquals(2, Tracker.pendingCount())
        prefs.serverUrl = srv.server.url
        Tracker.flush(Api(prefs))
        assertEquals(0, Tracker.pendingCount())
        val diag = Api(prefs).statsSummary(7).getJSONArray("modules").getJSONObject(0)
        assertEquals(listOf("diag", 1, 1200L), listOf(diag.getString("module"), diag.getInt("opens"), diag.getLong("dwellMs")))
    }
}
