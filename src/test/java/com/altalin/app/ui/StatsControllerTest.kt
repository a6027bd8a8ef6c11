/*
 * Checks StatsController.refresh: a failure keeps the last good summary, overlapping calls make a
 * single request, and a range chosen mid-refresh is the one fetched and shown.
 */
package com.altalin.app.ui

import com.altalin.app.FixedServer
import com.altalin.app.ServerRule
import com.altalin.app.core.Api
import com.altalin.app.core.Tracker
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatsControllerTest {
    @get:Rule val srv = ServerRule()
    private val prefs get() = srv.prefs

    @Test fun aFailedRefreshKeepsTheLastSummary() = runBlocking {
        prefs.token = ServerRule.MASTER
        val s = StatsController(Api(prefs), prefs)
        s.refresh()
        val good = s.summary
        assertNotNull(good)
        val at = s.lastOkAt
        // Queueing an event makes the next refresh flush first, and that post fails with 404 under
        // /down.
        Tracker.open("stats")
        prefs.serverUrl = srv.server.url + "/down"
        s.refresh()
        // The failed flush skips the summary request.
        assertEquals("上报事件失败：404", s.error)
        assertSame(good, s.summary)
        assertEquals(at, s.lastOkAt)
    }

    @Test fun refreshRunsOnceAtATime() = runBlocking {
        FixedServer(200, "{}").use { prefs.serverUrl = it.url
            val s = StatsController(Api(prefs), prefs)
            List(2) { launch { s.refresh() } }.forEach { j -> j.join() }
            // The queue is empty and an empty event list makes no request, so the single hit is
            // the summary; the second refresh did not fetch again.
            assertEquals(1, it.hits)
        }
    }

    @Test fun aRangeChosenDuringARefreshIsFetchedAndLabelled() = runBlocking {
        FixedServer(200, "{}").use { prefs.serverUrl = it.url
            prefs.statsDays = 7
            val s = StatsController(Api(prefs), prefs)
            val old = launch { s.refresh() }
            // Yielding lets the first refresh start and suspend before the range changes to 30.
            yield()
            s.chooseDays(30)
            s.refresh()
            old.join()
            assertTrue(it.paths.contains("/api/stats/summary?days=30"))
            // The summary ends up labelled 30 days, not the 7 the first refresh began with.
            assertEquals(30, s.summary!!.days)
        }
    }
}
