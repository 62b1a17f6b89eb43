/*
 * Keeps failed POSTs in preferences under "outbox" as a JSON array of {"p": path, "b": body}.
 * flush replays them in order and writes back only those that still fail. Both methods lock the
 * object, so an add during a flush waits until the network calls finish.
 */
package com.welnozo.note

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Queue of failed POSTs; retried by flush.
object Outbox {
    @Synchronized
    fun add(c: Context, path: String, body: JSONObject) {
        val a = JSONArray(Cfg.sp(c).getString("outbox", "[]"))
        a.put(JSONObject().put("p", path).put("b", body))
        Cfg.sp(c).edit().putString("outbox", a.toString()).apply()
    }

    @Synchronized
    fun flush(c: Context) {
        val a = JSONArray(Cfg.sp(c).getString("outbox", "[]"))
        if (a.length() == 0) return
        // Every entry whose call returned null is kept, so the queue keeps its original order.
        val left = JSONArray()
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            val path = o.getString("p")
            val r = Http.call(c, "POST", path, o.getJSONObject("b"))
            if (r == null) left.put(o)   // keep if the call failed
        }
        Cfg.sp(c).edit().putString("outbox", left.toString()).apply()
    }
}
