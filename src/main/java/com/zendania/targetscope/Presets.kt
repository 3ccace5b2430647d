/*
 * Container that holds the mutable list of presets.
 */
package com.zendania.targetscope

data class Presets(val list : ArrayList<Preset>)
