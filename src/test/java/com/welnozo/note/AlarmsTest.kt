/*
 * Checks Alarms through Robolectric's shadow AlarmManager. Alarms are keyed by their PendingIntent
 * data "rem:<id>" and fired by sending their operation. The test then inspects the RingService
 * start or the notification that follows.
 */
package com.welnozo.note

import android.app.Notification
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AlarmsTest : AppTest() {
    private val due = System.currentTimeMillis() + 60_000
    /**
     * Maps each scheduled alarm by its intent data, such as "rem:1", so each reminder id has a
     * single entry.
     */
    private fun alarms() = am.scheduledAlarms.associateBy { shadowOf(it.operation).savedIntent.dataString }
    /**
     * reminders(1, 2) gives two reminders due a minute from now. Only id 1 has ring set to true.
     */
    private fun reminders(vararg ids: Int) = JSONArray(ids.map { """{"id":$it,"title":"r$it","due":$due,"ring":${it == 1}}""" }.toString())

    @Test fun `a synced reminder rings at its due time, once per id and due`() {
        Alarms.scheduleAll(c, reminders(1, 2))
        val a = alarms()
        assertEquals(due, a["rem:1"]!!.triggerAtTime)
        a["rem:1"]!!.operation!!.send(); idle()
        val ring = startedRing()!!
        assertEquals(listOf("rem", "1", due), listOf(ring.getStringExtra("kind"), ring.getStringExtra("id"), ring.getLongExtra("due", 0)))
        // Firing the same alarm again, with the same id and due, must not start RingService a
        // second time.
        a["rem:1"]!!.operation!!.send(); idle()
        assertNull(startedRing())
        a["rem:2"]!!.operation!!.send(); idle() // ring false: only a notification
        assertEquals("r2", nm.getNotification("2".hashCode()).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun `snooze sets the reminder's alarm 10 minutes on, then tells the server`() {
        replies["POST /api/reminders/5/snooze"] = ok
        val before = System.currentTimeMillis()
        action(ringing(RingItem("rem", "5", "दवा", "", 1L, "")), "snooze")
        // 10 minutes is 600_000 ms. The extra 5_000 ms allows for time passing between before and
        // the scheduling.
        assertTrue(alarms()["rem:5"]!!.triggerAtTime - before in 600_000L..605_000L)
        waitFor { calls.isNotEmpty() }
        assertEquals("""POST /api/reminders/5/snooze {"minutes":10}""", calls.single())
    }

    @Test fun `a reminder dropped from the list loses its alarm`() {
        Alarms.scheduleAll(c, reminders(1, 2))
        Alarms.scheduleAll(c, reminders(2))
        assertEquals(setOf("rem:2"), alarms().keys)
    }
}
