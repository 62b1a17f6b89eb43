/*
 * Checks what ringing does. It shows a foreground notification with two actions and a full-screen
 * intent, plays and vibrates, opens RingActivity and times out into a missed notice. A muted alert
 * is rung again by the next LiveService poll.
 */
package com.welnozo.note

import android.app.Notification
import android.content.Context
import android.os.Looper
import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class RingTest : AppTest() {
    /**
     * Reads the title of the notification posted under the given id.
     */
    private fun title(id: Int) = nm.getNotification(id).extras.getString(Notification.EXTRA_TITLE)

    @Test fun `ringing shows a foreground notification with actions, sound, full-screen screen, missed notice after 3 minutes`() {
        val s = ringing(RingItem("rem", "5", "दवा", "शाम की गोली", 1L, ""))
        val n = shadowOf(s.get()).lastForegroundNotification
        assertEquals(listOf("हो गया", "10 मिनट बाद"), n.actions.map { it.title.toString() })
        assertNotNull(n.fullScreenIntent)
        assertTrue(RingService.playing)
        assertTrue(shadowOf(c.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)
        val screen = Robolectric.buildActivity(RingActivity::class.java, app.nextStartedActivity).setup().get()
        assertTrue(texts(screen).containsAll(listOf("दवा", "शाम की गोली", "हो गया — घण्टी बन्द करो")))
        // Advancing the main looper 3 minutes lets the ring time out unanswered. Notification 4002
        // reports it, playback stops, Ring.cur clears and the screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertEquals("बजी थी: दवा", title(4002))
        assertFalse(RingService.playing); assertNull(Ring.cur)
        assertTrue(screen.isFinishing)
    }

    @Test fun `a muted alert goes quiet, keeps its notification and rings again at the next poll`() {
        replies["GET /api/alerts/pending"] = 200 to """{"ok":true,"alerts":[{"id":7,"title":"सर्वर बन्द"}]}"""
        val s = ringing(RingItem("alert", "7", "सर्वर बन्द", "", 0L, "shop"))
        // Alert 7 is already ringing, so fetching it again must not start RingService.
        Sync.alerts(c)
        assertNull(startedRing()) // ringing already: not started again
        // Mute stops the sound while notification 4001 keeps the alert's title.
        action(s, "mute")
        assertFalse(RingService.playing)
        assertEquals("सर्वर बन्द", title(4001))
        // The next poll still finds alert 7 pending and starts its ring again.
        Robolectric.buildService(LiveService::class.java).create().startCommand(0, 1); idle()
        waitFor { startedRing()?.getStringExtra("id") == "7" }
    }
}
