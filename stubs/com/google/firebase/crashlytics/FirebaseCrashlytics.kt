// Stand-in for Firebase Crashlytics, which no registry here serves: it keeps what the app hands it
// (log lines, exceptions, user id, custom keys) in memory, as the service keeps them for its next report.
package com.google.firebase.crashlytics

import com.google.firebase.Firebase

class FirebaseCrashlytics private constructor() {
    val logs: MutableList<String> = mutableListOf()
    val exceptions: MutableList<Throwable> = mutableListOf()
    val customKeys: MutableMap<String, String> = mutableMapOf()
    var userId: String? = null
        private set

    @Synchronized
    fun log(message: String) {
        if (logs.size == MAX_LOGS) logs.removeAt(0)
        logs.add(message)
    }

    @Synchronized
    fun recordException(throwable: Throwable) {
        exceptions.add(throwable)
    }

    fun setUserId(identifier: String) {
        userId = identifier
    }

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
    }

    companion object {
        private const val MAX_LOGS = 64
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.getInstance()
