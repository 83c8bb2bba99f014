/*
 * Keeps one display username in app-private SharedPreferences behind a singleton; until initialize
 * runs, getUsername returns the default and writes are dropped.
 */
package cn.fendatec.app.data

import android.content.Context
import android.content.SharedPreferences

object FendatecIdentityStore {
    private const val PREFS_NAME = "fendatec_identity"
    private const val KEY_USERNAME = "display_username"
    private const val DEFAULT_USERNAME = "User"

    private var prefs: SharedPreferences? = null

    fun initialize(context: Context) {
        // Repeat calls keep the first instance.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getUsername(): String {
        return prefs?.getString(KEY_USERNAME, DEFAULT_USERNAME) ?: DEFAULT_USERNAME
    }

    fun setUsername(name: String) {
        // Trim, then cap at 64 chars; blank input keeps the stored name.
        val safeName = name.trim().take(64)
        if (safeName.isEmpty()) return
        prefs?.edit()?.putString(KEY_USERNAME, safeName)?.apply()
    }

    fun clear() {
        prefs?.edit()?.remove(KEY_USERNAME)?.apply()
    }
}
