/*
 * Turns the overlay's touches into one shared view transform. Every event first goes to a
 * ScaleGestureDetector, whose onScale folds the pinch into matrix and the running scale; onTouch
 * then handles drags and taps by action. Each change to matrix passes through applyMatrix, which
 * sets it on the TextureView, gives the scale to the overlay, redraws the overlay and reports both
 * to matrixListener. The moved flag is cleared on ACTION_DOWN and decides at ACTION_UP whether the
 * gesture was a tap. resetToBase puts matrix back to identity and scale back to 1.
 */
package com.zendania.targetscope

import android.content.Context
import android.graphics.Matrix
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.hypot

/**
 * Pinch zooms and one-finger drags move one Matrix, applied to the video and the overlay alike. A
 * touch that was neither marks or removes a round. The overlay keeps this very Matrix from
 * markRound, so its rounds follow every later change.
 */
class ImageViewZoomTouchListener(
    context: Context,
    private val overlay: GroupRenderView,
    private val matrixListener: MatrixListener,
    private val textureView: TextureView
) : View.OnTouchListener {
    private val matrix = Matrix()
    /**
     * The product of every pinch factor since the last reset: two pinches of 1.5 and 2 leave scale
     * at 3. Only postScale changes it, so it follows the matrix's own scale.
     */
    private var scale = 1f
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var moved = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            matrix.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
            scale *= detector.scaleFactor
            applyMatrix()
            return true
        }
    })

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y; lastX = event.x; lastY = event.y
                moved = false
            }
            // A second finger marks the gesture as moved, so a pinch never ends as a tap at
            // ACTION_UP.
            MotionEvent.ACTION_POINTER_DOWN -> moved = true
            MotionEvent.ACTION_POINTER_UP -> {
                // Drag on with the finger that stays down
                val stays = if (event.actionIndex == 0) 1 else 0
                // Taking the remaining finger's position as the new last point keeps the next
                // one-finger MOVE from jumping by the gap between the two fingers.
                lastX = event.getX(stays); lastY = event.getY(stays)
            }
            // A drag begins only once the finger is more than touchSlop from where it went down.
            // For example, with a slop of 8 a move to (5, 5) away is about 7.1 and is still a tap.
            // After that, moved stays true, so small moves keep panning.
            MotionEvent.ACTION_MOVE -> if (event.pointerCount == 1 && !scaleDetector.isInProgress &&
                (moved || hypot(event.x - downX, event.y - downY) > touchSlop)) {
                moved = true
                // postTranslate adds the screen-space delta after any scale, so the picture moves
                // exactly as far as the finger at every zoom.
                matrix.postTranslate(event.x - lastX, event.y - lastY)
                lastX = event.x; lastY = event.y
                applyMatrix()
            }
            // Only a gesture that never moved reaches the overlay, which gets the live matrix and
            // scale along with the event.
            MotionEvent.ACTION_UP -> if (!moved) {
                when (overlay.currentState) {
                    GroupRenderView.state.MARK -> overlay.markRound(event, matrix, scale)
                    GroupRenderView.state.REMOVE -> overlay.removeRound(event, matrix, scale)
                    else -> {}
                }
                overlay.invalidate()
            }
        }
        // Returning true on every action, ACTION_DOWN included, keeps the rest of the gesture
        // coming to this listener, and MOVE and UP depend on that.
        return true
    }

    /**
     * Goes through applyMatrix like any other change, so the video, the overlay and matrixListener
     * all see the reset.
     */
    fun resetToBase() {
        matrix.reset()
        scale = 1f
        applyMatrix()
    }

    private fun applyMatrix() {
        textureView.setTransform(matrix)
        overlay.setScale(scale)
        overlay.invalidate()
        matrixListener.onMatrixUpdated(matrix, scale)
    }
}
