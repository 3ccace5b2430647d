/*
 * Forwards the chosen PIN string to the activity's setPin handler.
 */
package com.zendania.targetscope

internal class SetPinCallback(private val activity : MainActivity) : (String) -> Unit {
    override fun invoke(s: String) {
        activity.setPin(s)
    }
}
