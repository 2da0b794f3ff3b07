package com.finance.ino.utils

import android.content.SharedPreferences

/**
 * Settings kept in the app's default SharedPreferences, the same file SplashActivity reads the
 * lock password from. BaseActivity.onCreate sets prefs before any screen reads a setting.
 */
object PrefHelper {

    /**
     * Any read or write before this is set throws UninitializedPropertyAccessException.
     */
    lateinit var prefs: SharedPreferences

    fun contain(key: String): Boolean {
        return prefs.contains(key)
    }

    fun setVal(key: String, value: String) {
        // apply writes to disk in the background, but prefs returns the new value at once.
        prefs.edit().putString(key, value).apply()
    }

    fun setVal(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun getIntVal(key: String, def: Int): Int {
        return prefs.getInt(key, def)
    }

    fun getStringVal(key: String, def: String = ""): String {
        return prefs.getString(key, def) ?: def
    }
}
