/*
 * Each test gets the Robolectric application, shadows of its alarm and notification managers, and
 * its own loopback HttpServer on a free port. Before each test, login points Cfg at that server
 * with token "t" and resets the shared ringing and foreground flags. The helpers run the main
 * looper, wait for background threads and find the RingService starts the app asked for. They also
 * build a ringing RingService that later actions can be sent to, and search the views of a screen.
 */
package com.welnozo.note

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

// Shared set-up: the app logged in to an in-process HTTP server that answers what a test puts in
// `replies` ("METHOD path" -> code and body; anything else 404, /api/ without the token 401) and
// records each call in `calls` ("METHOD path body").
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val c: Application = RuntimeEnvironment.getApplication()
    val app = shadowOf(c)
    val am get() = shadowOf(c.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    val nm get() = shadowOf(c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    val replies = ConcurrentHashMap<String, Pair<Int, String>>()
    val calls = CopyOnWriteArrayList<String>()
    val ok = 200 to """{"ok":true}"""
    /**
     * Port 0 lets the system choose a free port, and url reads back the port actually bound.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            val call = "${x.requestMethod} ${x.requestURI}"
            // A body is appended after a space only when it is non-empty, so a GET is recorded
            // exactly as "GET /path".
            calls.add(call + x.requestBody.readBytes().decodeToString().let { if (it.isEmpty()) "" else " $it" })
            // Only paths containing /api/ need the token. /app-version and /app-apk are served
            // without it.
            val authorized = !call.contains(" /api/") || x.requestHeaders.getFirst("Authorization") == "Bearer t"
            val (code, body) = if (authorized) replies[call] ?: (404 to "{}") else (401 to "{}")
            val b = body.toByteArray(); x.sendResponseHeaders(code, b.size.toLong()); x.responseBody.use { it.write(b) }
        }
        start()
    }
    val url = "http://127.0.0.1:${http.address.port}"

    @Before fun login() {
        Cfg.sp(c).edit().putString("base", url).putString("token", "t").apply()
        // These fields are static and outlive a test, so each test starts from no ring, no
        // playback and the app in the background.
        Ring.cur = null; RingService.playing = false; AppState.foreground = false
    }
    @After fun stop() = http.stop(0)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Work started on app threads runs outside the Robolectric looper. waitFor polls every 20 ms
     * for up to 10 s and then fails with "timed out".
     */
    fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }
    // The next start of RingService that the app asked for, if any.
    fun startedRing(): Intent? = generateSequence { app.nextStartedService }.firstOrNull { it.component?.className == RingService::class.java.name }
    /**
     * RingService.start only records a start intent. The service is then built from that intent
     * and started once, and the returned controller lets action send further commands to the same
     * instance.
     */
    fun ringing(item: RingItem) = RingService.start(c, item).let {
        Robolectric.buildService(RingService::class.java, startedRing()).create().startCommand(0, 1)
    }
    fun action(s: org.robolectric.android.controller.ServiceController<RingService>, a: String) =
        s.withIntent(Intent(c, RingService::class.java).setAction(a)).startCommand(0, 2)

    fun click(a: Activity, label: String) = views(a).filterIsInstance<TextView>().single { it.text == label }.performClick()
}

// Every view of a screen, and the texts it shows.
fun views(a: Activity): List<View> {
    // Walks the view tree depth-first, each parent before its children.
    fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    return all(a.window.decorView)
}
fun texts(a: Activity) = views(a).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
