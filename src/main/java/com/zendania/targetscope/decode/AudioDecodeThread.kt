/*
 * Builds a MediaCodec audio decoder from the stream's mime type, rate and channel count, and a
 * streaming AudioTrack for 16-bit PCM. It then hands the decoder to the shared decode loop, which
 * feeds it queued frames and calls back with each decoded buffer; the callback copies the PCM into
 * the track. When the loop returns, the track is stopped and released.
 */
package com.zendania.targetscope.decode

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer

/**
 * Decodes the queued audio frames, with codecConfig as csd-0, and plays them until interrupted.
 */
class AudioDecodeThread(
    private val mimeType: String,
    private val sampleRate: Int,
    private val channelCount: Int,
    private val codecConfig: ByteArray?,
    private val queue: FrameQueue
) : Thread() {
    override fun run() {
        val format = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount)
        if (codecConfig != null) format.setByteBuffer("csd-0", ByteBuffer.wrap(codecConfig))
        val decoder = MediaCodec.createDecoderByType(mimeType)
        decoder.configure(format, null, null, 0)
        // Any channel count other than 1 is played as stereo.
        val channelMask = if (channelCount == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val audioFormat = AudioFormat.Builder().setSampleRate(sampleRate).setChannelMask(channelMask)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()
        // The track's buffer is the smallest the platform allows for this rate, mask and encoding.
        val track = AudioTrack(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build(), audioFormat,
            AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT),
            AudioTrack.MODE_STREAM, 0)
        track.play()
        decode(decoder, queue, this) { index, info ->
            val pcm = ByteArray(info.size)
            // The PCM is copied out before releaseOutputBuffer hands the buffer back to the codec.
            // A stream-mode write blocks until the track has taken the bytes, which paces the loop
            // to playback.
            decoder.getOutputBuffer(index)!!.get(pcm)
            track.write(pcm, 0, info.size)
            decoder.releaseOutputBuffer(index, false)
        }
        track.stop()
        track.release()
    }
}
