package com.welnozo.note

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONArray

// Reminders ke exact alarms — har reminder id ka ek alarm; wahi id dobara lage to purana badal jaata hai.
object Alarms {
    fun scheduleAll(c: Context, reminders: JSONArray) {
        val ids = mutableSetOf<String>()
        for (i in 0 until reminders.length()) {
            val r = reminders.getJSONObject(i); val id = r.getString("id")
            set(c, id, r.optString("title"), r.optString("text"), r.getLong("due"), r.optBoolean("ring", true))
            ids.add(id)
        }
        // Pehle lagaye jo ab list mein nahi (done/deleted) unhe hata do.
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        for (id in Cfg.sp(c).getStringSet("alarms", emptySet())!! - ids) am.cancel(pi(c, Intent(c, AlarmReceiver::class.java), id))
        Cfg.sp(c).edit().putStringSet("alarms", ids).apply()
    }

    // Snooze bina net ke: isi id ka alarm ab + minutes pe, ring ke saath.
    fun snoozeLocal(c: Context, id: String, title: String, text: String, minutes: Int) {
        set(c, id, title, text, System.currentTimeMillis() + minutes * 60_000L, true)
        Cfg.sp(c).edit().putStringSet("alarms", Cfg.sp(c).getStringSet("alarms", emptySet())!! + id).apply()
    }

    private fun set(c: Context, id: String, title: String, text: String, due: Long, ring: Boolean) {
        val i = Intent(c, AlarmReceiver::class.java).putExtra("id", id).putExtra("title", title)
            .putExtra("text", text).putExtra("due", due).putExtra("ring", ring)
        (c.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, pi(c, i, id))
    }

    // Data "rem:<id>" se har reminder ka PendingIntent alag rehta hai.
    private fun pi(c: Context, i: Intent, id: String) = PendingIntent.getBroadcast(c, 0, i.setData(Uri.parse("rem:$id")),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
}

// Alarm baja: "fired" record ek id+due ko ek hi baar bajne deta hai.
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        Ring.fireReminder(c, i.getStringExtra("id") ?: return, i.getStringExtra("title") ?: "",
            i.getStringExtra("text") ?: "", i.getLongExtra("due", 0L), i.getBooleanExtra("ring", true))
    }
}
