/*
 * Opens one HttpURLConnection per call to Cfg.base plus path, with a 15 s connect limit and a 30 s
 * read limit. It sends the stored token as a Bearer header and, when a body is given, that body as
 * JSON.
 */
package com.welnozo.note

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// Server call: 2xx pe jawab ka JSON, baaki har jawab ya galti pe null ("failed").
object Http {
    fun call(c: Context, method: String, path: String, body: JSONObject? = null): JSONObject? = try {
        val conn = URL(Cfg.base(c) + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method; conn.connectTimeout = 15000; conn.readTimeout = 30000
            conn.setRequestProperty("Authorization", "Bearer ${Cfg.token(c)}")
            if (body != null) {
                conn.doOutput = true; conn.setRequestProperty("Content-Type", "application/json")
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // A 2xx reply whose body is not a JSON object throws here, and the outer catch turns
            // that into null too.
            if (conn.responseCode in 200..299) JSONObject(conn.inputStream.bufferedReader().readText()) else null
        } finally { conn.disconnect() }
    } catch (_: Exception) { null }
}
