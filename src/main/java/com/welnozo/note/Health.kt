/*
 * Keeps a background pass running, Sync first and then Updater.check. The pass starts either from
 * an inexact repeating 15-minute alarm delivered to HealthReceiver, or at once through runSoon.
 * Both paths give pass the application context and run it on a new thread, because both steps do
 * network work.
 */
package com.welnozo.note

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

// Background health: har ~15 min ek pass — pehle Sync, phir update check.
object Health {
    fun schedule(c: Context) {
        val pi = PendingIntent.getBroadcast(c, 0, Intent(c, HealthReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        (c.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi)
    }

    fun runSoon(c: Context) { val app = c.applicationContext; Thread { pass(app) }.start() }

    fun pass(c: Context) {
        try { Sync.run(c) } catch (_: Exception) {} // sync fail ho to bhi update check chale
        Updater.check(c)
    }
}

class HealthReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns. Calling finish in finally
        // releases it even when pass throws.
        val r = goAsync(); val app = c.applicationContext
        Thread { try { Health.pass(app) } finally { r.finish() } }.start()
    }
}
