/*
 * Stores two boolean flags, kiosk mode and app running, in one private shared-preferences file
 * reached through the application context. Each getter returns false until its setter has run, and
 * each setter uses apply, which writes to disk in the background while reads in this process see
 * the new value at once.
 */
package ai.cydanix.app.util

import android.content.Context

object Config {

    private const val KIOSK_MODE = "koisk_mode"
    private const val APPLICATION_PREF = "prefs"
    private const val IS_APP_RUNNING = "app_running"

    fun isKioskMode(context: Context): Boolean {
        return context.applicationContext
            .getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE)
            .getBoolean(KIOSK_MODE, false)
    }

    fun setKioskMode(context: Context, enable: Boolean) {
        context.applicationContext
            .getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KIOSK_MODE, enable)
            .apply()
    }

    fun isAppRunning(context: Context): Boolean {
        return context.applicationContext
            .getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE)
            .getBoolean(IS_APP_RUNNING, false)
    }

    fun setAppRunning(context: Context, running: Boolean) {
        context.applicationContext
            .getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(IS_APP_RUNNING, running)
            .apply()
    }
}
