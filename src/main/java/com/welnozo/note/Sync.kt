package com.welnozo.note

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Sync — server se reminders aur pending alerts laa ke local mein lagata hai.
// Kai baar chale to bhi koi nuksaan nahi.
object Sync {
    @Synchronized
    fun run(c: Context) {
        if (Cfg.token(c).isEmpty()) return // logged-out — server se maang hi mat maro
        Outbox.flush(c) // sabse pehle pending toggles, warna hum server ka purana status wapas le aayenge

        val v = Http.call(c, "GET", "/api/sync?since=0")
        if (v != null && v.optBoolean("ok")) {
            val arr = v.getJSONArray("reminders")
            val live = JSONArray()
            for (i in 0 until arr.length()) {
                val r = arr.getJSONObject(i)
                // Sirf un reminders ko local mein laga do jo abhi "pending" hain,
                // done/server pe deleted rows ko AlarmManager mein mat le jaayo.
                if (r.optString("status") == "pending" && !r.optBoolean("deleted")) live.put(r)
            }
            // If the sync call fails or is not ok, scheduling is skipped, but pending alerts are
            // still fetched below.
            Alarms.scheduleAll(c, live)
        }

        alerts(c)
    }

    // Server pe jo alerts abhi bhi pending hain unhe fire karo; LiveService bhi yahi chalaati hai
    // aur lautayi gayi list se dekhti hai ki bajne wali alert abhi pending hai ya nahi.
    fun alerts(c: Context): JSONArray? {
        val pv = Http.call(c, "GET", "/api/alerts/pending") ?: return null
        if (pv.optBoolean("ok")) {
            val arr = pv.getJSONArray("alerts")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // ring defaults to true when the field is absent.
                Ring.fireAlert(
                    c,
                    o.getLong("id").toString(),
                    o.optString("title"),
                    o.optString("text"),
                    o.optString("site"),
                    o.optBoolean("ring", true)
                )
            }
            return arr
        }
        return null
    }
}
