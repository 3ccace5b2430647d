/*
 * Wraps one private SharedPreferences file. Each property reads and writes its own key through a
 * delegate, which supplies the default shown. Presets are stored as one JSON string: storePresets
 * writes it and getPresets parses it back. initPresets writes ten numbered defaults but does not
 * set the presetsInitialized flag.
 */
package com.zendania.targetscope

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class GlobalConfigValues(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
    // Presets stored as a JSON string
    var presets: String by StringPreference(prefs, KEY_PRESETS, "")
    var presetsInitialized: Boolean by BooleanPreference(prefs, KEY_INITIALIZED, false)
    var pin: String by StringPreference(prefs, KEY_PIN, "")
    var rtspURL: String by StringPreference(prefs, KEY_RTSP_URL, "rtsp://192.168.1.110:554/live/0/main")
    var onvifURL: String by StringPreference(prefs, KEY_ONVIF_URL, "http://192.168.1.110:80/onvif/ptz_service")

    fun storePresets(list: Presets) {
        val gson = Gson()
        val json = gson.toJson(list, Presets::class.java)
        presets = json
    }
    fun getPresets(): Presets {
        val gson = Gson()
        val type = object : TypeToken<Presets>() {}.type
        return gson.fromJson(presets, type)
    }

    fun initPresets() {
        val initList = ArrayList<Preset>()
        // For example, i runs from 1 to 10, giving Preset(1, "Preset 1") through Preset(10,
        // "Preset 10").
        for(i in 1..10) initList.add(Preset(i, "Preset $i"))
        storePresets(Presets(initList))
    }

    /**
     * These key names are what is saved on the device, so renaming one loses the value already
     * stored.
     */
    companion object {
        private const val SHARED_PREFS_NAME = "ipcamsharedpreferences"
        private const val KEY_PRESETS = "presets"
        private const val KEY_INITIALIZED = "initialized"
        private const val KEY_PIN = "pin"
        private const val KEY_RTSP_URL = "rtspurl"
        private const val KEY_ONVIF_URL = "onvifurl"
    }
}
