package com.zendania.targetscope.decode

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface

/**
 * Decodes the queued frames (the first is the SPS+PPS) onto surface until interrupted.
 */
class VideoDecodeThread(
    private val surface: Surface,
    private val mimeType: String,
    private val width: Int,
    private val height: Int,
    private val queue: FrameQueue
) : Thread() {
    override fun run() {
        val decoder = MediaCodec.createDecoderByType(mimeType)
        decoder.configure(MediaFormat.createVideoFormat(mimeType, width, height), surface, null, 0)
        decode(decoder, queue, this) { index, _ -> decoder.releaseOutputBuffer(index, true) }
    }
}

/**
 * Starts codec, feeds it every frame popped from queue and hands each decoded buffer to output,
 * until thread is interrupted; then stops and releases codec.
 */
internal fun decode(codec: MediaCodec, queue: FrameQueue, thread: Thread, output: (Int, MediaCodec.BufferInfo) -> Unit) {
    val info = MediaCodec.BufferInfo()
    codec.start()
    try {
        while (!thread.isInterrupted) {
            val frame = queue.pop(10) ?: continue
            var index = codec.dequeueInputBuffer(10000)
            while (index < 0 && !thread.isInterrupted) {
                drain(codec, info, output)
                index = codec.dequeueInputBuffer(10000)
            }
            if (index < 0) break
            codec.getInputBuffer(index)!!.apply { clear(); put(frame.data, frame.offset, frame.length) }
            codec.queueInputBuffer(index, 0, frame.length, frame.timestamp, 0)
            drain(codec, info, output)
        }
    } catch (e: InterruptedException) {
        // interrupt() while waiting on the queue: the normal end
    } finally {
        codec.stop()
        codec.release()
    }
}

private fun drain(codec: MediaCodec, info: MediaCodec.BufferInfo, output: (Int, MediaCodec.BufferInfo) -> Unit) {
    var index = codec.dequeueOutputBuffer(info, 0)
    while (index >= 0) {
        output(index, info)
        index = codec.dequeueOutputBuffer(info, 0)
    }
}
