package com.welnozo.note

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

// Not a test (surefire's default run skips it): the README's start. Robolectric is the phone here:
// this does the host's part only. It opens MainActivity as the launcher does, types the server's
// address and token and presses save, then for some seconds of real time runs the main looper,
// the alarms that fall due, and the services and activities that the app starts, printing the
// screens' texts and each notification posted.
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val t0 = System.currentTimeMillis()
    private fun say(s: String) = println("[%5.1f s] %s".format((System.currentTimeMillis() - t0) / 1000.0, s))
    private fun shown(a: Activity) = texts(a).filter { it.isNotEmpty() }.joinToString(" | ")

    @Suppress("UNCHECKED_CAST")
    @Test fun run() {
        val c = RuntimeEnvironment.getApplication(); val app = shadowOf(c)
        val am = shadowOf(c.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        val (base, token) = views(main).filterIsInstance<EditText>()
        base.setText(System.getProperty("base", "http://127.0.0.1:8765")); token.setText(System.getProperty("token", "demo"))
        say("MainActivity: " + shown(main))
        views(main).filterIsInstance<Button>().single { it.text == "सेव करें" }.performClick()
        val services = mutableMapOf<String, ServiceController<out Service>>()
        val posted = mutableMapOf<Int, String>()
        val end = t0 + 1000L * (System.getProperty("seconds") ?: "45").toLong()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(200); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            am.scheduledAlarms.filter {
                it.triggerAtTime <= if (it.type <= AlarmManager.RTC) System.currentTimeMillis() else SystemClock.elapsedRealtime()
            }.forEach { am.fireAlarm(it) }
            generateSequence { app.nextStartedService }.forEach { i ->
                say("service ${i.component!!.shortClassName} ${i.action ?: i.getStringExtra("title") ?: ""}")
                services.getOrPut(i.component!!.className) {
                    Robolectric.buildService(Class.forName(i.component!!.className) as Class<Service>, i).create()
                }.withIntent(i).startCommand(0, 1)
            }
            generateSequence { app.nextStartedActivity }.forEach { i ->
                val name = i.component?.className ?: return@forEach say("activity ${i.action} (the system's)")
                say("activity ${i.component!!.shortClassName}: " + shown(Robolectric.buildActivity(Class.forName(name) as Class<Activity>, i).setup().get()))
            }
            nm.activeNotifications.forEach { n ->
                val s = "${n.notification.extras.getString(Notification.EXTRA_TITLE)} — ${n.notification.extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""}"
                if (posted.put(n.id, s) != s) say("notification ${n.id}: $s")
            }
        }
        say("MainActivity: " + shown(main))
    }
}
