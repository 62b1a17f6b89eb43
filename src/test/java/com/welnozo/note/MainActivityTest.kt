/*
 * Drives MainActivity through Robolectric. Opening it must schedule the alarm and start
 * LiveService, and saving must store the address and token and start a sync. The test-ring button
 * must lead to RingActivity showing the test alert.
 */
package com.welnozo.note

import android.graphics.drawable.AdaptiveIconDrawable
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    @Test fun `opening starts background work, saving address and token stores them and syncs`() {
        // Clearing the preferences starts the app logged out, so no request happens before save
        // and the sync is the first call.
        Cfg.sp(c).edit().clear().apply()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(main.actionBar) // the app's theme
        assertTrue(main.getDrawable(R.mipmap.ic_launcher) is AdaptiveIconDrawable)
        // The single alarm is the health alarm scheduled in onCreate.
        assertEquals(1, am.scheduledAlarms.size)
        assertEquals(LiveService::class.java.name, app.nextStartedService.component!!.className)
        assertTrue(AppState.foreground)
        // The destructuring depends on the address field being added before the token field.
        val (base, token) = views(main).filterIsInstance<EditText>()
        base.setText(url); token.setText("t")
        click(main, "सेव करें")
        assertEquals(listOf(url, "t"), listOf(Cfg.base(c), Cfg.token(c)))
        waitFor { "GET /app-version" in calls }
        assertEquals("GET /api/sync?since=0", calls.first())
    }

    @Test fun `the test ring rings the test alert on the ring screen`() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(main, "टेस्ट घण्टी")
        val ring = startedRing()!!
        // Id "0" marks the test ring, which LiveService.poll never stops.
        assertEquals("0", ring.getStringExtra("id"))
        Robolectric.buildService(RingService::class.java, ring).create().startCommand(0, 1)
        val screen = Robolectric.buildActivity(RingActivity::class.java, app.nextStartedActivity).setup().get()
        assertTrue(texts(screen).containsAll(listOf("टेस्ट घण्टी", "से: MawNote", "देख लिया — घण्टी बन्द करो")))
    }
}
