/*
 * Runs as a foreground service with a minimal-importance ongoing notification, and keeps a
 * main-looper tick that re-posts itself every 30 s. Each tick runs poll on a worker thread. Poll
 * fetches pending alerts through Sync.alerts. If the item now ringing is a server alert that is
 * missing from that list, poll starts RingService with the action ack_remote.
 */
package com.welnozo.note

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

// Alerts ko live rakhti hai: har 30 s (sirf login hone par) pending alerts laati hai — chup ki gayi
// alert dobara bajti hai, aur jo baj rahi hai wo kahin aur ack ho gayi to ring band.
class LiveService : Service() {
    companion object {
        fun start(c: Context) {
            // Any exception from starting the service is swallowed, so callers such as
            // MainActivity.onCreate carry on.
            try { c.startForegroundService(Intent(c, LiveService::class.java)) } catch (_: Exception) {}
        }

        fun poll(c: Context) {
            if (Cfg.token(c).isEmpty()) return
            val arr = Sync.alerts(c) ?: return
            val ringing = Ring.cur ?: return
            // Reminders are skipped, and so is id "0", which the test ring uses, so polling never
            // stops either of them.
            if (ringing.kind != "alert" || ringing.id == "0") return
            // Server ids are numbers, so each one is turned into a string to compare with
            // RingItem.id. If the ringing id is still pending, poll returns without stopping it.
            for (i in 0 until arr.length()) if (arr.getJSONObject(i).getLong("id").toString() == ringing.id) return
            c.startService(Intent(c, RingService::class.java).setAction("ack_remote"))
        }
    }

    private val h = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            val app = applicationContext
            Thread { try { poll(app) } catch (_: Exception) {} }.start()
            h.postDelayed(this, 30_000L)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel("mawnote_live", "MawNote चालू", NotificationManager.IMPORTANCE_MIN))
        startForeground(4003, Notification.Builder(this, "mawnote_live")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("MawNote चालू है")
            .setContentText("ज़रूरी चेतावनियाँ देख रहा है")
            .setOngoing(true)
            .build())
        // Removing the callback first keeps repeated onStartCommand calls from stacking several 30
        // s loops. The first tick runs right away.
        h.removeCallbacks(tick); h.post(tick)
        return START_STICKY
    }

    override fun onDestroy() { h.removeCallbacks(tick); super.onDestroy() }

    override fun onBind(intent: Intent?): IBinder? = null
}
