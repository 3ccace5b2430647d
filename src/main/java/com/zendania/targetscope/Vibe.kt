/*
 * Vibrates twice for 200 ms each with a 100 ms gap, and does nothing if the activity or vibrator
 * is null.
 */
package com.zendania.targetscope

import android.app.Activity
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.content.ContextCompat

object Vibe {
    fun vibrate(activity: Activity?){
        val vibrator = activity?.let { ContextCompat.getSystemService(it, Vibrator::class.java) }
        val pattern = longArrayOf(0, 200, 100, 200)
        // The -1 repeat index plays the pattern once.
        vibrator?.vibrate(VibrationEffect.createWaveform(pattern, -1))
    }
}
