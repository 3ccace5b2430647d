/*
 * Kotlin property delegates that keep one String or Boolean under a SharedPreferences key. Nothing
 * is cached: each get reads prefs, and each set writes through apply.
 */
package com.zendania.targetscope

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Reads and writes its key of prefs on every access, so separate GlobalConfigValues stay in step.
 */
class StringPreference(private val prefs: SharedPreferences, private val key: String, private val default: String) :
    ReadWriteProperty<Any, String> {
    /**
     * A missing key, or a null from getString, reads back as default.
     */
    override fun getValue(thisRef: Any, property: KProperty<*>): String = prefs.getString(key, default) ?: default

    override fun setValue(thisRef: Any, property: KProperty<*>, value: String) {
        // apply updates the in-memory prefs at once and writes to disk later, so the next getValue
        // already sees value.
        prefs.edit().putString(key, value).apply()
    }
}

class BooleanPreference(private val prefs: SharedPreferences, private val key: String, private val default: Boolean) :
    ReadWriteProperty<Any, Boolean> {
    override fun getValue(thisRef: Any, property: KProperty<*>): Boolean = prefs.getBoolean(key, default)

    override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }
}
