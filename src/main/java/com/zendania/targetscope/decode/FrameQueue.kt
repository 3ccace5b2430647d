package com.zendania.targetscope.decode

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Frames pushed by the RTSP thread and popped by a decoder thread.
 */
class FrameQueue {
    class Frame(val data: ByteArray, val offset: Int, val length: Int, val timestamp: Long)

    private val queue = LinkedBlockingQueue<Frame>()

    fun push(frame: Frame) {
        queue.put(frame)
    }

    /**
     * Waits up to timeoutMs for a frame; null when none came.
     */
    fun pop(timeoutMs: Long): Frame? = queue.poll(timeoutMs, TimeUnit.MILLISECONDS)

    fun clear() {
        queue.clear()
    }
}
