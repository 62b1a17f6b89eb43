package com.welnozo.note

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Dedupe + dispatch. Reminders are deduped through the "fired" record,
// alerts through the separate "acked" record.
object Ring {
    const val END = "com.welnozo.note.RING_END"

    /**
     * Shared between RingService and RingActivity; volatile so each thread sees the latest item.
     */
    @Volatile var cur: RingItem? = null

    @Synchronized
    fun wasFired(c: Context, key: String): Boolean =
        JSONObject(Cfg.sp(c).getString("fired", "{}")!!).has(key)

    @Synchronized
    private fun markFired(c: Context, key: String) {
        val o = JSONObject(Cfg.sp(c).getString("fired", "{}")!!)
        val now = System.currentTimeMillis()
        // prune entries older than 3 days so this never grows
        val drop = mutableListOf<String>()
        // 259_200_000 ms = 3 × 24 × 3600 × 1000, i.e. three days.
        val keys = o.keys(); while (keys.hasNext()) { val k = keys.next(); if (now - o.getLong(k) > 259_200_000L) drop.add(k) }
        drop.forEach { o.remove(it) }
        o.put(key, now)
        Cfg.sp(c).edit().putString("fired", o.toString()).apply()
    }

    // Whether this alert id was already acknowledged.
    @Synchronized
    fun alertAcked(c: Context, id: String): Boolean {
        val a = JSONArray(Cfg.sp(c).getString("acked", "[]")!!)
        for (i in 0 until a.length()) if (a.getString(i) == id) return true
        return false
    }
    // Keeps the last 60 acknowledged ids plus the new one.
    @Synchronized
    fun markAcked(c: Context, id: String) {
        val a = JSONArray(Cfg.sp(c).getString("acked", "[]")!!)
        // At most 61 ids survive: with 70 stored, indices 10..69 are kept and the new id is
        // appended.
        val n = JSONArray(); for (i in maxOf(0, a.length()-60) until a.length()) n.put(a.getString(i))
        n.put(id); Cfg.sp(c).edit().putString("acked", n.toString()).apply()
    }

    fun fireReminder(c: Context, id: String, title: String, text: String, due: Long, ring: Boolean) {
        // Due time is part of the key, so a rescheduled reminder fires again while a repeat of the
        // same time fires once.
        val k = "$id:$due"
        // Checked and marked under one lock, so two callers at once can't both pass the check.
        synchronized(this) {
            if (wasFired(c,k)) return
            // Marked before dispatch, so a failure in start() won't cause it to fire again.
            markFired(c,k)
        }
        if (ring) RingService.start(c, RingItem("rem", id, title, text, due, ""))
        else Notify.reminder(c, id.hashCode(), title.ifEmpty{"रिमाइंडर"}, text)
    }

    fun fireAlert(c: Context, id: String, title: String, text: String, site: String, ring: Boolean) {
        // Id "0" (used by test()) is never checked against the acked list, so it always rings.
        val realAlert = id != "0"
        if (realAlert && alertAcked(c,id)) return        // already acknowledged
        // Already ringing this exact alert → do nothing (no reset, no flicker).
        val ringing = cur
        if (ringing != null && ringing.kind=="alert" && ringing.id==id && RingService.playing) return
        if (ring) RingService.start(c, RingItem("alert", id, title, text, 0L, site))
        else {
            // Non-numeric ids all map to 7000 and replace each other's notification.
            val nid = 7000 + (id.toIntOrNull() ?: 0)
            Notify.reminder(c, nid, title.ifEmpty{"चेतावनी"}, text)
        }
    }

    fun test(c: Context) {
        RingService.start(c, RingItem("alert","0","टेस्ट घण्टी","ऐसे बजेगी और स्क्रीन पर काम लिखा आएगा।",0L,"MawNote"))
    }
}
