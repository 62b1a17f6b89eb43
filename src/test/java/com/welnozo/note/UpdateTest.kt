/*
 * Checks Updater against a served version record and APK body. A newer, hash-matching APK is
 * installed through a PackageInstaller session whose failure reaches the status. A bad hash,
 * missing install permission or current version each leave their own status. An update found while
 * MainActivity is open is parked for its button. InstallReceiver opens the confirmation screen or
 * records a failure.
 */
package com.welnozo.note

import android.content.Intent
import android.content.pm.PackageInstaller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest

class UpdateTest : AppTest() {
    private val apk = "नया APK"
    /**
     * The hash the server advertises for the served bytes, written as lowercase hex with two
     * digits per byte.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk.toByteArray()).joinToString("") { "%02x".format(it) }
    private val installer get() = c.packageManager.packageInstaller
    private fun serve(vc: Int = 2, sha256: String = sha) {
        replies["GET /app-version"] = 200 to """{"ok":true,"vc":$vc,"vn":"1.1","sha256":"$sha256"}"""
        replies["GET /app-apk"] = 200 to apk
        // Granting install permission lets Updater go on from download to an install session.
        shadowOf(c.packageManager).setCanRequestPackageInstalls(true)
    }

    @Test fun `a newer version is downloaded, verified and installed through a session that reports back`() {
        serve()
        Updater.check(c)
        assertEquals("डाउनलोड हो गया — इंस्टॉल हो रहा है…", Updater.status(c))
        // Failing the session makes InstallReceiver receive a failure status, which it writes with
        // its fixed prefix.
        shadowOf(installer).setSessionFails(installer.allSessions.single().sessionId); idle()
        assertTrue(Updater.status(c).startsWith("इंस्टॉल नहीं हो पाया: "))
    }

    @Test fun `a wrong hash, no install permission and an app already new each leave their status`() {
        // "00" never matches the downloaded bytes' hash, so nothing is installed and the status
        // reports a failed download.
        serve(sha256 = "00")
        Updater.check(c)
        assertEquals("अपडेट डाउनलोड नहीं हो पाया — बाद में फिर कोशिश होगी", Updater.status(c))
        // Without install permission, check stops after the version fetch. The call list shows no
        // second APK download, and the message becomes the status and the text of notification 11.
        shadowOf(c.packageManager).setCanRequestPackageInstalls(false)
        val msg = Updater.check(c)
        assertTrue(msg.startsWith("नया ऐप v1.1 उपलब्ध है"))
        assertEquals(msg, Updater.status(c))
        assertEquals(msg, nm.getNotification(11).extras.getString(android.app.Notification.EXTRA_TEXT))
        assertEquals(listOf("GET /app-version", "GET /app-apk", "GET /app-version"), calls)
        // Version code 1 is not newer than the installed app, so no session is opened.
        serve(vc = 1)
        Updater.check(c)
        assertEquals("ऐप नया है (v1.0)", Updater.status(c))
        assertTrue(installer.allSessions.isEmpty())
    }

    @Test fun `an update parked while the app is open is installed from it, reopening afterwards`() {
        serve()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(main, "अपडेट जाँचें")
        // MainActivity is in the foreground, so the update is parked. Each wait step idles the
        // looper so that show, posted through runOnUiThread, can update the button.
        waitFor { idle(); "v1.1 इंस्टॉल करें" in texts(main) }
        assertTrue(installer.allSessions.isEmpty())
        click(main, "v1.1 इंस्टॉल करें")
        // Installing from the activity sets the reopen flag before the session is created.
        assertTrue(Cfg.sp(c).getBoolean("reopen_after_update", false))
        waitFor { installer.allSessions.isNotEmpty() }
    }

    @Test fun `the installer's result opens its confirmation or leaves the failure`() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        InstallReceiver().onReceive(c, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        // A pending-user-action status starts the confirmation intent it carries as an activity.
        assertEquals(confirm.action, app.nextStartedActivity.action)
        InstallReceiver().onReceive(c, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "जगह नहीं"))
        assertEquals("इंस्टॉल नहीं हो पाया: जगह नहीं", Updater.status(c))
    }
}
