/*
 * Checks parseSummary on sparse and odd JSON. Missing sections become empty values, JSON null
 * stays null, entries that are not objects are skipped, and a device without a name is labelled
 * from its id.
 */
package com.altalin.app.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelTest {
    @Test fun missingSectionsReadAsEmpty() {
        // days comes from the argument, not from the JSON.
        val s = parseSummary(JSONObject(), 7)
        assertEquals(listOf(7, 0, 0, 0, 0), listOf(s.days, s.events, s.dwellMs.toInt(), s.errorsCount, s.customCount))
        assertTrue(s.byType.isEmpty() && s.modules.isEmpty() && s.data.isEmpty() && s.devices.isEmpty() && s.daily.isEmpty())
    }

    @Test fun jsonNullsStayNullAndNamelessDevicesShowTheirId() {
        val s = parseSummary(JSONObject("""{
            "data": [{"ns": "a", "bytes": 10, "items": null}, {"ns": "b", "bytes": 5, "items": 3}, 7],
            "errors": {"count": 1, "recent": [{"t": "x", "type": "crash", "ns": null}]},
            "custom": {"count": 2, "recent": [{"t": "x", "module": null, "v": null}, {"t": "y", "module": "m", "v": 5}]},
            "devices": [{"id": "0123456789", "events": 2}]}"""), 30)
        assertEquals(listOf(null, 3), s.data.map { it.items })
        assertEquals(ErrItem("x", "crash", null), s.errorsRecent.single())
        assertEquals(listOf(CustomItem("x", null, null), CustomItem("y", "m", "5")), s.customRecent)
        // A nameless device shows the first 8 characters of its id.
        assertEquals("01234567", s.devices.single().name)
    }
}
