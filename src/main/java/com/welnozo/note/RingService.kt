package com.welnozo.note

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import org.json.JSONObject

// Foreground service jo alert/reminder ke liye khud sound + vibration chalaati hai
// aur tab tak chalti rehti hai jab tak user "ack"/"snooze"/"mute" na kare ya 3 min na ho jaayein.
class RingService : Service() {

    companion object {
        const val CH = "mawnote_ring"
        /**
         * Static, so it outlives any single service instance; startSound() checks it to avoid
         * starting a second ring while one is already sounding.
         */
        @Volatile var playing = false

        fun start(c: Context, item: RingItem) {
            val i = Intent(c, RingService::class.java)
                .putExtra("kind", item.kind)
                .putExtra("id", item.id)
                .putExtra("title", item.title)
                .putExtra("text", item.text)
                .putExtra("due", item.due)
                .putExtra("site", item.site)
            try {
                c.startForegroundService(i)
            } catch (e: Exception) {
                // Foreground start fail ho jaye to kam se kam ek normal notification dikha do.
                Notify.reminder(c, 9001, item.title.ifEmpty { "MawNote" }, item.text)
            }
        }
    }

    private var mp: MediaPlayer? = null
    private var wl: PowerManager.WakeLock? = null
    private val h = Handler(Looper.getMainLooper())
    private var oldVol = -1

    // "mute"/"ack"/"snooze"/"ack_remote" action notification ke buttons se aate hain;
    // bina action wala intent = naya alert/reminder; null intent pe service band.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Button actions are matched before the null check; a null intent has no action, so it
        // falls through to the stop below.
        when (intent?.action) {
            "mute" -> {
                stopSound()
                // Mute only silences the ring. The service stays in the foreground, and the
                // 3-minute timer still posts the missed notice later.
                Ring.cur?.let { updateNotif(it, loud = false) }
                return START_NOT_STICKY
            }
            "ack" -> { finishWith(done = true); return START_NOT_STICKY }
            "snooze" -> { snooze(); return START_NOT_STICKY }
            "ack_remote" -> { finish(); return START_NOT_STICKY }
        }

        if (intent == null) { stopSelf(); return START_NOT_STICKY }
        val item = RingItem(
            kind = intent.getStringExtra("kind") ?: "alert",
            id = intent.getStringExtra("id") ?: "0",
            title = intent.getStringExtra("title") ?: "",
            text = intent.getStringExtra("text") ?: "",
            due = intent.getLongExtra("due", 0L),
            site = intent.getStringExtra("site") ?: ""
        )

        // Ek samay pe ek hi item "current" rehta hai — naya aaye to purane ki jagah le leta hai.
        Ring.cur = item

        val n = notif(item, loud = true)
        // From API 34, startForeground must be given a service type; this one is media playback.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(
                4001, n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        } else {
            startForeground(4001, n)
        }

        // If a ring is already sounding, the player is not restarted, so oldVol keeps the volume
        // from before the first ring.
        startSound()
        // 3 min mein agar koi action nahi aayi to "miss" maan lo — server pe kuch mark mat karo,
        // bas ring band karo aur ek soft "बजी थी" notification chhod do.
        h.removeCallbacksAndMessages(null)
        // The earlier timer was cleared just above, so each new item gets a fresh 3 minutes.
        h.postDelayed({
            stopSound()
            Ring.cur?.let {
                // Uses id 4002 rather than 4001, so finish() does not remove this notice along
                // with the foreground notification.
                Notify.reminder(this, 4002, "बजी थी: ${it.title}", it.text)
            }
            finish()
        }, 3 * 60 * 1000L)

        // Full-screen activity seedha bhi launch karne ki koshish karo.
        try {
            val act = ringIntent(item).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(act)
        } catch (_: Exception) { /* UI fail hone pe bhi notification ka full-screen intent rahega */ }

        return START_NOT_STICKY
    }

    private fun ringIntent(item: RingItem) =
        Intent(this, RingActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )

    private fun act(action: String, code: Int): PendingIntent {
        val i = Intent(this, RingService::class.java).setAction(action)
        // Ack uses request code 1 and snooze uses 2. FLAG_IMMUTABLE is required from API 31.
        val f = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        return PendingIntent.getService(this, code, i, f)
    }

    private fun notif(item: RingItem, loud: Boolean): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Alag channel, bina channel sound/vibration ke — aawaz service khud chalaati hai.
        val ch = NotificationChannel(
            CH,
            "घण्टी (ज़रूरी)",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            setSound(null, null)        // sound channel pe nahi, MediaPlayer se bajta hai
            enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        // Recreating an existing channel is harmless. However, its sound, vibration and importance
        // keep their first-created values, so edits here do not reach a channel that already
        // exists.
        nm.createNotificationChannel(ch)

        val fullPI = PendingIntent.getActivity(
            this, 5, ringIntent(item),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val b = Notification.Builder(this, CH)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(item.title.ifEmpty { if (item.kind == "alert") "ज़रूरी चेतावनी" else "रिमाइंडर" })
            .setContentText(item.text)
            .setStyle(Notification.BigTextStyle().bigText(item.text))
            .setCategory(Notification.CATEGORY_ALARM)
            .setOngoing(true)
            .setContentIntent(fullPI)
            // Full-screen intent — lock screen pe RingActivity dikhane ke liye.
            .setFullScreenIntent(fullPI, true)
            .addAction(Notification.Action.Builder(
                null, if (item.kind == "alert") "देख लिया" else "हो गया", act("ack", 1)).build())

        if (item.kind == "rem") {
            // snooze sirf reminder ke liye
            b.addAction(Notification.Action.Builder(null, "10 मिनट बाद", act("snooze", 2)).build())
        }
        return b.build()
    }

    private fun updateNotif(item: RingItem, loud: Boolean) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Uses the same id as startForeground, so it replaces the ongoing notification instead of
        // adding a second one.
        nm.notify(4001, notif(item, loud))
    }

    private fun startSound() {
        if (playing) return                 // dohra na chale isliye guard
        playing = true

        // Pehle wake lock — screen band ho tab bhi CPU chalta rahe. 4 min ka timeout
        // taaki koi bug ho to battery na nikle.
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mawnote:ring").apply {
                // 240 s is 4 min, one minute longer than the 3-minute ring timeout; stopSound()
                // releases it sooner.
                acquire(240_000L)
            }
        } catch (_: Exception) { /* lock na mile to bhi aage badho */ }

        // STREAM_ALARM pe bajate hain; purana volume yaad rakh ke stopSound() mein wapas karte hain.
        try {
            val am = getSystemService(AUDIO_SERVICE) as AudioManager
            oldVol = am.getStreamVolume(AudioManager.STREAM_ALARM)
            val maxV = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            // Aadhe se kam ho to 70% (kam se kam 1) tak badha do.
            if (oldVol < (maxV / 2)) {
                // Example: if the max is 7, then 7/2 = 3, and a volume of 0 to 2 is raised to
                // (7*0.7).toInt() = 4. If the max is 1, 1/2 = 0, so nothing is raised.
                am.setStreamVolume(AudioManager.STREAM_ALARM, (maxV * 0.7).toInt().coerceAtLeast(1), 0)
            }

            // Falls back to the ringtone URI when no default alarm sound is set.
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            // Held in mp before setup, so a player whose setup throws is still released below.
            mp = MediaPlayer()
            mp!!.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setDataSource(this@RingService, uri)
                isLooping = true
                // prepare() is synchronous. If it throws, start() is skipped, but vibration still
                // runs.
                prepare()
                start()
            }
        } catch (e: Exception) {
            // sound na chale to bhi vibration aur notification rahenge
            mp?.release(); mp = null
        }

        // Vibrate — bar bar repeat hone wala pattern
        try {
            val v = getSystemService(VIBRATOR_SERVICE) as Vibrator
            // 0 ms delay, 800 ms on, 500 ms off. Repeat index 0 loops the whole pattern until
            // stopSound() cancels it.
            val pattern = longArrayOf(0, 800, 500)
            v.vibrate(
                VibrationEffect.createWaveform(pattern, 0),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build()
            )
        } catch (_: Exception) { /* ignore */ }
    }

    private fun stopSound() {
        playing = false
        try { mp?.stop(); mp?.release() } catch (_: Exception) { }
        mp = null
        try { (getSystemService(VIBRATOR_SERVICE) as Vibrator).cancel() } catch (_: Exception) { }
        try { wl?.takeIf { it.isHeld }?.release() } catch (_: Exception) { }
        // Alarm volume wapas purane level pe.
        try {
            // oldVol is reset to -1, so a later stopSound() call, such as the one in onDestroy
            // after finish, does not set the volume again.
            if (oldVol >= 0) {
                (getSystemService(AUDIO_SERVICE) as AudioManager)
                    .setStreamVolume(AudioManager.STREAM_ALARM, oldVol, 0)
                oldVol = -1
            }
        } catch (_: Exception) { /* ignore */ }
    }

    private fun finish() {
        h.removeCallbacksAndMessages(null)
        stopSound()
        Ring.cur = null
        // Broadcast se ring screen ko pata chale ki ring khatam
        sendBroadcast(Intent(Ring.END).setPackage(packageName))
        // Removes notification 4001; the 4002 missed notice stays.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun finishWith(done: Boolean) {
        // Read before finish(), because finish() clears Ring.cur.
        val item = Ring.cur
        val app = applicationContext
        finish()
        if (item == null) return

        // Server se ack/done bhej do best-effort (agar net nahi hai to baad mein outbox se)
        Thread {
            // Network calls run on this thread because Android forbids them on the main thread.
            if (item.kind == "alert") {
                // "0" is the fallback id used when the extra was missing; such an alert is neither
                // marked nor sent.
                if (item.id != "0") {
                    Ring.markAcked(app, item.id)
                    val path = "/api/alerts/${item.id}/ack"
                    // A null result means the call failed, so the same path and body go to the
                    // outbox for a later retry.
                    if (Http.call(app, "POST", path, JSONObject()) == null) {
                        Outbox.add(app, path, JSONObject())
                    }
                }
            } else {
                // Reminder ko server pe "done" mark karo, jis due pe baji thi uske saath.
                val path = "/api/reminders/${item.id}/done"
                // due is 0 when the start intent carried no value for it.
                val body = JSONObject().put("fired_due", item.due)
                if (Http.call(app, "POST", path, body) == null) {
                    Outbox.add(app, path, body)
                }
                Sync.run(app) // agla occurrence (agar hai) local par laga do
            }
        }.start()
    }

    private fun snooze() {
        val item = Ring.cur
        val app = applicationContext
        finish()   // pehle screen + ring band karo
        // Only reminders are snoozed; an alert just ends here.
        if (item == null || item.kind != "rem") return
        // 10 min baad ka alarm local mein likh do (bina net)
        Alarms.snoozeLocal(app, item.id, item.title, item.text, 10)
        // The local alarm was set first, so the snooze works offline. The server call is
        // best-effort, with the outbox as fallback.
        Thread {
            val path = "/api/reminders/${item.id}/snooze"
            val body = JSONObject().put("minutes", 10)
            if (Http.call(app, "POST", path, body) == null) Outbox.add(app, path, body)
        }.start()
    }

    override fun onDestroy() {
        // Covers destruction without finish(), so the player, vibration, wake lock and volume are
        // still released.
        stopSound()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
