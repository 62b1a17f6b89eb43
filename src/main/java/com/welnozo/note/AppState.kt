package com.welnozo.note

// MainActivity resumed hai tab true; Updater tab APK ko install ke bajaye park karta hai.
object AppState {
    @Volatile var foreground = false
}
