/*
 * Sends pan-tilt-zoom control messages as SOAP over HTTP POST to a URL the caller supplies. Every
 * method builds the same kind of request: a SOAP content type and a body run through
 * PTZCommands.sign. Each call starts its own coroutine on the IO dispatcher in viewModelScope.
 * Only the response status code is logged, so callers get nothing back. Because each call is
 * launched on its own, nothing here makes a stop follow the continuousMove sent before it.
 */
package com.zendania.targetscope

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.github.kittinunf.fuel.Fuel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TargetScopeViewModel : ViewModel() {
    /**
     * body is the raw message and path the full endpoint URL, and signing is the only change made
     * before sending.
     */
    fun continuousMove(body: String, path : String){
        viewModelScope.launch(Dispatchers.IO) {
            Fuel.post(path)
                .header(
                    mapOf(
                        "Content-type" to "application/soap+xml; charset=utf-8"
                    )
                )
                .body(PTZCommands.sign(body))
                .response { request, response, result ->
                    Log.d("ptzcall","move " + response.statusCode)
                }
        }
    }

    fun stop(body: String, path: String) {
        viewModelScope.launch(Dispatchers.IO) {
            Fuel.post(path)
                .header(
                    mapOf(
                        "Content-type" to "application/soap+xml; charset=utf-8"
                    )
                )
                .body(PTZCommands.sign(body))
                .response { request, response, result ->
                    Log.d("ptzcall","stop " + response.statusCode)
                }
        }
    }

    /**
     * Sends exactly the same request as stop and logs the same "stop" text, so log lines cannot
     * tell the two apart.
     */
    fun fortifyStop(body: String, path: String) {
        viewModelScope.launch(Dispatchers.IO) {
            Fuel.post(path)
                .header(
                    mapOf(
                        "Content-type" to "application/soap+xml; charset=utf-8"
                    )
                )
                .body(PTZCommands.sign(body))
                .response { request, response, result ->
                    Log.d("ptzcall","stop " + response.statusCode)
                }
        }
    }

    fun editPreset(pos: Int, name: String, path: String){
        // The lookup runs before the launch, so any failure it raises for a bad pos shows up on
        // the caller's thread, not in the coroutine.
        val editMessage = PTZCommands.editArray[pos]
        viewModelScope.launch(Dispatchers.IO) {
               Fuel.post(path)
                .header(
                    mapOf(
                        "Content-type" to "application/soap+xml; charset=utf-8"
                    )
                )
                .body(PTZCommands.sign(editMessage))
                .response { request, response, result ->
                    Log.d("ptzcall", "edit $pos ${response.statusCode}")
                }
        }
    }
    fun goToPreset(pos: Int, path: String){
        // Follows the same rule as editPreset: the entry at pos in goToArray is signed and sent.
        val goToMessage = PTZCommands.goToArray[pos]
        viewModelScope.launch(Dispatchers.IO){
            Fuel.post(path)
                .header(
                    mapOf(
                        "Content-type" to "application/soap+xml; charset=utf-8"
                    )
                )
                .body(PTZCommands.sign(goToMessage))
                .response{ request, response, result ->
                    Log.d("ptzcall", "go to $pos ${response.statusCode}")
                }
        }
    }
}
