package com.welnozo.note

// Yek alert/reminder jo ring ho rahi hai — dono alag-alag mechanism se aate hain
// lekin RingService mein is ek hi tarah se handle hote hain.
data class RingItem(
    val kind: String,      // "alert" | "rem"
    val id: String,        // alert id ya reminder id
    val title: String,
    val text: String,
    val due: Long,         // reminder ka due time ("done" ke saath server ko jaata hai)
    val site: String
)
