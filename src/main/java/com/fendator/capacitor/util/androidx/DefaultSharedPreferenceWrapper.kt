/*
 * Stores Boolean and Long values in the app's default shared preferences, writing each with apply
 * so the disk write is not waited for.
 */
package com.fendator.capacitor.util.androidx

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * Reads and writes the app's default shared preferences.
 */
class DefaultSharedPreferenceWrapper(context: Context) {

    private val preferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    fun putBool(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun getBool(key: String): Boolean = preferences.getBoolean(key, false)

    fun putLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    /**
     * Returns null for a key never written, so a stored 0 can be told apart from an absent value.
     */
    fun getLong(key: String): Long? =
        if (preferences.contains(key)) preferences.getLong(key, 0L) else null
}
