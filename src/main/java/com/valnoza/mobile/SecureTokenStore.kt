package com.valnoza.mobile

import android.content.Context
import java.util.UUID

/**
 * Keeps the session token in the app's private preferences, which no other app can read.
 */
class SecureTokenStore(context: Context) {
    private val preferences = context.getSharedPreferences("valnoza_session", Context.MODE_PRIVATE)

    fun read(): String? = preferences.getString("token", null)

    fun write(token: String) {
        preferences.edit().putString("token", token).apply()
    }

    fun clear() {
        preferences.edit().remove("token").apply()
    }
}

/** A random id made once per install and kept; the server and the diagnostics use it. */
fun getInstallId(context: Context): String {
    val preferences = context.getSharedPreferences("valnoza_install", Context.MODE_PRIVATE)
    return preferences.getString("install_id", null) ?: UUID.randomUUID().toString().also {
        preferences.edit().putString("install_id", it).apply()
    }
}
