/*
 * Runs one update pass at a time, guarded by the running flag. Each outcome is stored as a status
 * string under upd_status in the mawnote preferences, which status() reads back and check()
 * returns. While AppState.foreground is set, a verified APK is parked under ready_apk and ready_vn
 * until installReady() runs; otherwise it goes straight to install(). install() streams the file
 * into a PackageInstaller session that reports to InstallReceiver.
 */
package com.welnozo.note

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

// Background APK updater: asks the server for the newest version, downloads the APK,
// verifies its SHA-256 and installs it through a PackageInstaller session.
object Updater {
    // Only one update check may run at a time.
    private val running = AtomicBoolean(false)

    /**
     * Returns an empty string when another check is running, when the reply is missing or not ok,
     * or when the app is already current; otherwise it returns a status message. The finally block
     * clears the flag on every path, including the early returns.
     */
    fun check(c:Context): String {
        // compareAndSet lets exactly one caller flip false to true, so a concurrent caller returns
        // at once without touching the status.
        if(!running.compareAndSet(false,true)) return ""
        try {
            try {
                val base=Cfg.base(c)
                val j=Http.call(c,"GET","/app-version")?:return ""
                if(!j.optBoolean("ok")) return ""
                val vc=j.optLong("vc")
                // An update is taken only when the server's vc is strictly greater; for example,
                // vc 12 against an installed 12 stops here, and a missing vc reads as 0.
                if(vc<=c.packageManager.getPackageInfo(c.packageName,0).longVersionCode) {
                    setStatus(c,"ऐप नया है (v${versionName(c)})"); return ""
                }
                // Without install permission nothing is downloaded, and the user gets both a
                // status line and notification 11.
                if(!canInstall(c)) {
                    val msg="नया ऐप v${j.optString("vn")} उपलब्ध है — अपडेट के लिए \"अपडेट इंस्टॉल की अनुमति\" दें"
                    setStatus(c,msg); Notify.show(c,11,"MawNote का नया वर्ज़न",msg); return msg
                }
                setStatus(c,"नया ऐप v${j.optString("vn")} डाउनलोड हो रहा है…")
                // Null covers a non-200 reply, any I/O error, an empty expected hash or a hash
                // mismatch.
                val f=download(c,base,vc,j.optString("sha256")) ?: run {
                    setStatus(c,"अपडेट डाउनलोड नहीं हो पाया — बाद में फिर कोशिश होगी")
                    return status(c)
                }
                if(AppState.foreground) {
                    // The app is in use: keep the verified APK and wait for the user to confirm.
                    c.getSharedPreferences("mawnote",Context.MODE_PRIVATE).edit()
                        .putString("ready_apk",f.path).putString("ready_vn",j.optString("vn")).apply()
                    setStatus(c,"नया ऐप v${j.optString("vn")} तैयार है — इंस्टॉल की पुष्टि का इंतज़ार")
                    return status(c)
                }
                setStatus(c,"डाउनलोड हो गया — इंस्टॉल हो रहा है…")
                install(c,f); return status(c)
            } catch(e:Exception) {
                setStatus(c,"अपडेट जाँच में दिक़्क़त: ${e.message}")
                return status(c)
            }
        } finally {
            running.set(false)
        }
    }
    fun versionCode(c:Context): Long {
        return c.packageManager.getPackageInfo(c.packageName,0).longVersionCode
    }
    fun versionName(c:Context): String {
        return c.packageManager.getPackageInfo(c.packageName,0).versionName ?: "?"
    }
    fun canInstall(c:Context): Boolean = c.packageManager.canRequestPackageInstalls()

    fun status(c:Context): String = c.getSharedPreferences("mawnote",Context.MODE_PRIVATE).getString("upd_status","") ?: ""
    fun setStatus(c: Context, s: String) = c.getSharedPreferences("mawnote",Context.MODE_PRIVATE).edit().putString("upd_status",s).apply()

    // Downloaded and verified, but waiting for the user's confirmation.
    fun readyVersion(c:Context): String? {
        val p=c.getSharedPreferences("mawnote",Context.MODE_PRIVATE)
        val path=p.getString("ready_apk",null) ?: return null
        // An entry whose file has gone, for example after the cache is cleared, is forgotten, so
        // callers see no pending update.
        if(!File(path).exists()) { p.edit().remove("ready_apk").remove("ready_vn").apply(); return null }
        return p.getString("ready_vn","")
    }
    fun installReady(c: Context, reopen: Boolean) {
        val p=c.getSharedPreferences("mawnote",Context.MODE_PRIVATE)
        // The keys are removed before the thread starts, so a second call finds nothing and cannot
        // install the same file twice.
        val path=p.getString("ready_apk",null) ?: return
        // Store the reopen flag synchronously, before the install starts.
        p.edit().putBoolean("reopen_after_update", reopen)
            .remove("ready_apk").remove("ready_vn").apply()
        Thread{
            try { setStatus(c,"इंस्टॉल हो रहा है…"); install(c,File(path)) }
            catch(e:Exception){ setStatus(c,"इंस्टॉल नहीं हो पाया: ${e.message}") }
        }.start()
    }

    private fun download(c:Context,base:String,vc:Long,expectedSha:String): File? {
        return try {
            val updateDir=File(c.cacheDir,"update"); updateDir.mkdirs()
            // This also deletes any APK still parked under ready_apk, which readyVersion() then
            // reports as gone.
            updateDir.listFiles()?.forEach{it.delete()}   // keep only the current download
            val f=File(updateDir,"mawnote-${vc}.apk")
            val conn=(URL("$base/app-apk").openConnection() as HttpURLConnection).apply{connectTimeout=15000;readTimeout=30000}
            if(conn.responseCode!=200) { conn.disconnect(); null }
            else {
                val md=MessageDigest.getInstance("SHA-256")
                conn.inputStream.use{ins-> FileOutputStream(f).use{out->
                    val b=ByteArray(65536); var n: Int
                    // read returns -1 at end of stream, and each chunk feeds the digest the same
                    // bytes that were written, so the hash covers exactly the saved file.
                    while(ins.read(b).also{n=it}>=0){out.write(b,0,n);md.update(b,0,n)} }}
                conn.disconnect()
                // Each byte becomes two lowercase hex digits, giving 64 characters that are
                // compared case-insensitively.
                val got=md.digest().joinToString(""){"%02x".format(it)}
                if(expectedSha.isEmpty() || !got.equals(expectedSha,true)) { f.delete(); null } else f
            }
        } catch(e:Exception){ null }
    }
    private fun install(c:Context,f:File) {
        val pi=c.packageManager.packageInstaller
        val params=PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply{
            setAppPackageName(c.packageName)                 // replace this app
            // From API 31 the session asks for installation without a user prompt.
            if(Build.VERSION.SDK_INT>=31) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val sid=pi.createSession(params)
        // A session that fails before its commit is abandoned, so it doesn't stay on the device.
        try { pi.openSession(sid).use{s->
            s.openWrite("app",0,f.length()).use{out->
                f.inputStream().use{ins->ins.copyTo(out)}
                // fsync forces the written bytes to storage before the session is committed.
                s.fsync(out)
            }
            // The session id as request code gives each commit its own PendingIntent.
            val statusIntent = Intent(c, InstallReceiver::class.java).setPackage(c.packageName)
            s.commit(PendingIntent.getBroadcast(c, sid, statusIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE).intentSender)
        } } catch(e:Exception){ pi.abandonSession(sid); throw e }
    }
}
