/*
 * Covers the background paths. The health alarm runs sync and then the update check. LiveService
 * stops an alert that was acknowledged elsewhere. A package-replaced broadcast sets the status,
 * reschedules work and optionally reopens the app.
 */
package com.welnozo.note

import android.app.AlarmManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric

class BackgroundTest : AppTest() {
    private val pending7 = 200 to """{"ok":true,"alerts":[{"id":7,"title":"सर्वर बन्द"}]}"""

    @Test fun `the health alarm runs a pass, sync then update check`() {
        replies["GET /api/alerts/pending"] = pending7
        Health.schedule(c)
        // single() also asserts that exactly one alarm was scheduled.
        val a = am.scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, a.interval)
        a.operation!!.send(); idle()
        // The update check follows the sync, so once its call is seen, the sync has already
        // requested alert 7's ring.
        waitFor { "GET /app-version" in calls }
        assertEquals("7", startedRing()!!.getStringExtra("id"))
    }

    @Test fun `an alert acknowledged on the server stops ringing through LiveService`() {
        replies["GET /api/alerts/pending"] = 200 to """{"ok":true,"alerts":[]}"""
        val s = ringing(RingItem("alert", "7", "सर्वर बन्द", "", 0L, "shop"))
        // The first tick is posted at once and idle runs it, but poll runs on its own thread, so
        // the test waits for its effect.
        Robolectric.buildService(LiveService::class.java).create().startCommand(0, 1); idle()
        var stop: Intent? = null
        // The earlier RingService start was already taken by startedRing inside ringing, so the
        // next started service is the one poll asks for.
        waitFor { stop = app.nextStartedService; stop != null }
        assertEquals("ack_remote", stop!!.action)
        s.withIntent(stop).startCommand(0, 2)
        assertNull(Ring.cur); assertFalse(RingService.playing)
    }

    @Test fun `after an update the status is set, background work restarts and the app reopens when asked`() {
        // With reopen_after_update set, the receiver relaunches MainActivity and posts
        // notification 14 on mawnote_urgent. On the second receive, without the flag, no activity
        // starts and the channel is mawnote_info.
        Cfg.sp(c).edit().putBoolean("reopen_after_update", true).apply()
        c.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED)); idle()
        assertEquals("ऐप अपडेट हो गया (v1.0)", Updater.status(c))
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, am.scheduledAlarms.single().interval)
        assertEquals(LiveService::class.java.name, app.nextStartedService.component!!.className)
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component!!.className)
        assertEquals("mawnote_urgent", nm.getNotification(14).channelId)
        waitFor { "GET /app-version" in calls }
        ReplacedReceiver().onReceive(c, Intent(Intent.ACTION_MY_PACKAGE_REPLACED)) // no reopen asked now
        assertNull(app.nextStartedActivity)
        assertEquals("mawnote_info", nm.getNotification(14).channelId)
        // Each package-replaced receive triggers its own update check, so two version calls are
        // expected.
        waitFor { calls.count { it == "GET /app-version" } == 2 }
    }
}
