/*
 * Callback for receiving an updated transformation matrix together with its scale.
 */
package com.zendania.targetscope

import android.graphics.Matrix

interface MatrixListener {
    fun onMatrixUpdated(matrix: Matrix, scale : Float)
}
