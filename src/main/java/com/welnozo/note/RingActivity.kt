/*
 * Shows the full-screen ringing screen for the item held in Ring.cur, building its layout in code.
 * It reads Ring.cur once in onCreate and finishes at once if it is null. Each button sends an
 * action string to RingService and closes the screen. A Ring.END broadcast also closes it, while
 * the back button is disabled.
 */
package com.welnozo.note

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

class RingActivity : Activity() {
    /**
     * This receiver closes the screen whenever a Ring.END broadcast arrives, whichever button or
     * component caused it.
     */
    private val end = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) { finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These calls let the screen appear over the lock screen and wake the display; the window
        // flags below keep it on and ask to dismiss the keyguard.
        setShowWhenLocked(true); setTurnScreenOn(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)

        // Returning early skips registering the receiver, which is why onDestroy wraps its
        // unregister in a try.
        val item = Ring.cur ?: run { finish(); return }

        fun tv(s: String, sz: Float, bold: Boolean=false): TextView {
            val t = TextView(this); t.text=s; t.textSize=sz; t.setTextColor(Color.WHITE)
            if (bold) t.setTypeface(t.typeface, Typeface.BOLD); t.gravity=Gravity.CENTER
            t.setPadding(0,12,0,12); return t
        }
        // The screen does not interpret the action; RingService receives it through startService
        // and decides what it means.
        fun btn(s: String, bg: String, fg: String, action: String): Button {
            val b = Button(this); b.text=s; b.textSize=20f; b.setTextColor(Color.parseColor(fg))
            b.setBackgroundColor(Color.parseColor(bg)); b.setPadding(40,30,40,30)
            b.setOnClickListener {
                startService(Intent(this, RingService::class.java).setAction(action)); finish()
            }
            return b
        }

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER
        root.setBackgroundColor(Color.parseColor("#B71C1C"))
        root.setPadding(48,48,48,48)

        root.addView(tv("🔔", 72f))
        // An empty title falls back to a label chosen by kind, "alert" versus anything else.
        val head = item.title.ifEmpty { if (item.kind=="alert") "ज़रूरी चेतावनी" else "रिमाइंडर" }
        root.addView(tv(head, 30f, true))
        if (item.text.isNotEmpty()) root.addView(tv(item.text, 22f))
        if (item.site.isNotEmpty()) root.addView(tv("से: ${item.site}", 14f))

        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.topMargin = 28
        // Both kinds send "ack"; only the label differs.
        val primary = if (item.kind=="alert") btn("देख लिया — घण्टी बन्द करो","#FFFFFF","#B71C1C","ack")
                      else btn("हो गया — घण्टी बन्द करो","#FFFFFF","#B71C1C","ack")
        root.addView(primary, lp)
        // "#55FFFFFF" is white at alpha 0x55, a translucent button. Alerts send "mute", while
        // every other kind sends "snooze".
        val snooze = if (item.kind=="alert") btn("अभी चुप करो (दोबारा बजेगी)","#55FFFFFF","#FFFFFF","mute")
                     else btn("10 मिनट बाद फिर बताओ","#55FFFFFF","#FFFFFF","snooze")
        root.addView(snooze, lp)

        setContentView(root)
        // The receiver is registered as not exported, so only broadcasts from inside the app reach
        // it.
        ContextCompat.registerReceiver(this, end, IntentFilter(Ring.END), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onDestroy() { try { unregisterReceiver(end) } catch (_: Exception) {}; super.onDestroy() }
    /**
     * Back does nothing, so the screen closes only through a button or the Ring.END broadcast.
     */
    @Deprecated("back दबाने से घण्टी बन्द नहीं होती") override fun onBackPressed() { /* force explicit acknowledgement */ }
}
