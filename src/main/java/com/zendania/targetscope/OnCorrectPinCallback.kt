/*
 * Forwards an entered correct PIN string to the activity's onCorrectPin handler.
 */
package com.zendania.targetscope

internal class OnCorrectPinCallback(private val activity : MainActivity) : (String) -> Unit {
    override fun invoke(s: String) {
        activity.onCorrectPin(s)
    }

}
