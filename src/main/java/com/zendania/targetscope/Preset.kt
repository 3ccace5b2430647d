/*
 * Preset entry with a fixed index and a name that can be changed.
 */
package com.zendania.targetscope

data class Preset(val index : Int, var name : String)
