package com.ixrevan.sns.core

import android.util.Log

/** Logs through android.util.Log under the caller's tag. */
object Logger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
