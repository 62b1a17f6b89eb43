/*
 * Checks Sync and Outbox against the test server. The outbox is flushed before the reminder fetch,
 * only pending undeleted reminders get alarms, and alerts ring unless locally acknowledged or set
 * not to ring. Failed posts stay queued in order. Acking a ringing alert or reminder posts it, or
 * queues it when the server fails.
 */
package com.welnozo.note

import android.app.Notification
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SyncTest : AppTest() {
    private val due = System.currentTimeMillis() + 3_600_000
    /**
     * The outbox is kept as a JSON array string under "outbox" in the shared preferences. Each
     * entry holds its path under "p".
     */
    private fun outbox() = JSONArray(Cfg.sp(c).getString("outbox", "[]"))

    @Test fun `sync flushes the outbox first, schedules pending reminders and fires pending alerts`() {
        // The queued ack is sent before anything else, so it appears as the first call.
        Outbox.add(c, "/api/alerts/3/ack", JSONObject())
        replies["POST /api/alerts/3/ack"] = ok
        replies["GET /api/sync?since=0"] = 200 to """{"ok":true,"reminders":[
            {"id":1,"title":"दवा","due":$due,"status":"pending","deleted":false},
            {"id":2,"due":$due,"status":"done"},{"id":3,"due":$due,"status":"pending","deleted":true}]}"""
        replies["GET /api/alerts/pending"] = 200 to """{"ok":true,"alerts":[{"id":7,"title":"सर्वर बन्द"},
            {"id":8,"title":"डिस्क","ring":false},{"id":9,"title":"पुरानी"}]}"""
        // Alert 9 is marked acknowledged locally, so sync does not ring it even though the server
        // still lists it.
        Ring.markAcked(c, "9")
        Sync.run(c)
        assertEquals(listOf("POST /api/alerts/3/ack {}", "GET /api/sync?since=0", "GET /api/alerts/pending"), calls)
        assertEquals(0, outbox().length())
        assertEquals(listOf("rem:1"), am.scheduledAlarms.map { shadowOf(it.operation).savedIntent.dataString })
        assertEquals("7", startedRing()!!.getStringExtra("id"))
        assertNull(startedRing()) // 9 was acknowledged already
        // Alert 8 has ring set to false, so it gets notification 7008 instead of a ring.
        assertEquals("डिस्क", nm.getNotification(7008).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun `sync does nothing when logged out`() {
        // An empty token means logged out, so no request is made at all.
        Cfg.sp(c).edit().putString("token", "").apply()
        Sync.run(c)
        assertTrue(calls.isEmpty())
    }

    @Test fun `failed posts wait in the outbox and are sent in order at the next flush`() {
        Outbox.add(c, "/api/reminders/5/done", JSONObject().put("fired_due", 9))
        Outbox.add(c, "/api/alerts/7/ack", JSONObject())
        // No replies are set yet, so both posts get 404 and stay queued in their original order.
        Outbox.flush(c)
        assertEquals(2, outbox().length())
        replies["POST /api/reminders/5/done"] = ok; replies["POST /api/alerts/7/ack"] = ok
        calls.clear(); Outbox.flush(c)
        // The second flush sends them in insertion order and empties the queue.
        assertEquals(listOf("""POST /api/reminders/5/done {"fired_due":9}""", "POST /api/alerts/7/ack {}"), calls)
        assertEquals(0, outbox().length())
    }

    @Test fun `acking a ringing alert posts its ack, or queues it when the server fails`() {
        replies["POST /api/alerts/7/ack"] = ok
        action(ringing(RingItem("alert", "7", "सर्वर बन्द", "", 0L, "shop")), "ack")
        waitFor { calls.isNotEmpty() }
        assertEquals("POST /api/alerts/7/ack {}", calls.single())
        // A successful ack also records the alert as acknowledged on the device.
        assertTrue(Ring.alertAcked(c, "7"))
        action(ringing(RingItem("alert", "8", "डिस्क", "", 0L, "db")), "ack")
        // Alert 8's ack has no reply, so it gets 404 and is queued under its path.
        waitFor { outbox().length() == 1 }
        assertEquals("/api/alerts/8/ack", outbox().getJSONObject(0).getString("p"))
    }

    @Test fun `acking a ringing reminder posts done with its due time, then syncs`() {
        replies["POST /api/reminders/5/done"] = ok
        action(ringing(RingItem("rem", "5", "दवा", "", 1234L, "")), "ack")
        waitFor { "GET /api/alerts/pending" in calls }
        // The done post carries fired_due equal to the ringing item's due, 1234, and a sync
        // follows it.
        assertEquals(listOf("""POST /api/reminders/5/done {"fired_due":1234}""", "GET /api/sync?since=0"), calls.take(2))
    }
}
