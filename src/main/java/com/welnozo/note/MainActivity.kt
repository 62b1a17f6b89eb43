/*
 * Builds its screen in code as one vertical LinearLayout. Each creation schedules the health
 * alarm, starts LiveService and, on API 33 and above, asks for notification permission. Save
 * stores the trimmed address and token, then runs a health pass at once. The status line and the
 * install button are refreshed in show on resume, after a manual check and after an install.
 * AppState.foreground follows onResume and onPause.
 */
package com.welnozo.note

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

// Launcher screen: server ka pata + token, update status, test ghanti; background kaam yahin se chalu.
class MainActivity : Activity() {
    private lateinit var status: TextView
    private lateinit var install: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Health.schedule(this)
        LiveService.start(this)
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(48,48,48,48)
        // Both helpers append each new view to root in call order, so the screen lists the views
        // top to bottom as they are created. Tests find the address and token fields by that
        // order.
        fun field(hint: String, v: String) = EditText(this).also { it.hint = hint; it.setText(v); root.addView(it) }
        fun btn(s: String, click: () -> Unit) = Button(this).also { it.text = s; it.setOnClickListener { click() }; root.addView(it) }

        val base = field("सर्वर का पता (http://…)", Cfg.base(this))
        val token = field("टोकन", Cfg.token(this))
        btn("सेव करें") {
            // Trailing slashes are stripped later, when Cfg.base reads the address back.
            Cfg.sp(this).edit().putString("base", base.text.toString().trim())
                .putString("token", token.text.toString().trim()).apply()
            Health.runSoon(this)
        }
        status = TextView(this).also { it.setPadding(0,24,0,24); root.addView(it) }
        btn("अपडेट जाँचें") {
            val app = applicationContext
            // Updater.check does network work, so it runs on a thread, and its message is shown
            // back on the UI thread.
            Thread { val m = Updater.check(app); runOnUiThread { show(m) } }.start()
        }
        // Parked update: app khula tha isliye ruka hua; install ke baad app dobara khulega.
        install = btn("") { Updater.installReady(this, true); show() }
        btn("टेस्ट घण्टी") { Ring.test(this) }
        setContentView(root)
    }

    override fun onResume() { super.onResume(); AppState.foreground = true; show() }
    override fun onPause() { AppState.foreground = false; super.onPause() }

    private fun show(msg: String = "") {
        // An empty message falls back to the stored Updater status.
        status.text = msg.ifEmpty { Updater.status(this) }
        val v = Updater.readyVersion(this)
        install.text = "v$v इंस्टॉल करें"
        // When readyVersion is null, nothing is parked and the button is hidden.
        install.visibility = if (v == null) View.GONE else View.VISIBLE
    }
}
