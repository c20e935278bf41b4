/*
 * Remembers the login of LoginActivity's remember-me box in private shared preferences: the
 * account and password are saved after a login with the box checked and cleared after one
 * without it.
 */
package com.example.myapplication

import android.content.Context

class PrefsHelper(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSWORD = "password"
    }

    fun saveUsername(username: String) = prefs.edit().putString(KEY_USERNAME, username).apply()

    fun savePassword(password: String) = prefs.edit().putString(KEY_PASSWORD, password).apply()

    fun getUsername(): String? = prefs.getString(KEY_USERNAME, null)

    fun getPassword(): String? = prefs.getString(KEY_PASSWORD, null)

    fun clearLoginInfo() = prefs.edit().remove(KEY_USERNAME).remove(KEY_PASSWORD).apply()
}
