package com.welnozo.note

import android.content.Context
import android.content.SharedPreferences

// App ki settings — "mawnote" file, wahi jo Updater aur ReplacedReceiver kholte hain.
object Cfg {
    fun sp(c: Context): SharedPreferences = c.getSharedPreferences("mawnote", Context.MODE_PRIVATE)
    // "" = logged out
    fun token(c: Context): String = sp(c).getString("token", "") ?: ""
    // Server ka pata, MainActivity mein save hota hai (jaise http://127.0.0.1:8765); koi default nahi.
    fun base(c: Context): String = (sp(c).getString("base", "") ?: "").trimEnd('/')
}
