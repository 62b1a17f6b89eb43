package com.welnozo.note

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Runs after the app was updated: records the status, restarts background
// work and tells the user via a notification.
class ReplacedReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val p = c.getSharedPreferences("mawnote", Context.MODE_PRIVATE)
        // Read before the edit below removes it, so the reopen request applies to one update only.
        val reopenAsked = p.getBoolean("reopen_after_update", false)
        p.edit()
            .putString("upd_status", "ऐप अपडेट हो गया (v${Updater.versionName(c)})")
            .remove("reopen_after_update")
            .apply()
        // Package replacement ends the running process, so background work is started again here.
        Health.schedule(c)
        LiveService.start(c)
        Health.runSoon(c)

        val launch = Intent(c, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 21 keeps this PendingIntent apart from Notify's code-0 ones, which target
        // the same activity and would otherwise be overwritten.
        val pi = PendingIntent.getActivity(c, 21, launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        if (reopenAsked) {
            // Best-effort: try to open the app directly; the urgent
            // notification below is shown either way.
            try { c.startActivity(launch) } catch (_: Exception) {}
            // Both branches use id 14, so only one update notification is ever visible.
            Notify.showUrgent(c, 14, "MawNote अपडेट हो गया ✅",
                "ऐप खोलने के लिए यहाँ दबाएँ।", pi)
        } else {
            Notify.show(c, 14, "MawNote अपडेट हो गया ✅",
                "अब ऐप को एक बार दोबारा खोलें (रीस्टार्ट) ताकि नया वर्ज़न पूरी तरह चालू हो जाए।", pi)
        }
    }
}
