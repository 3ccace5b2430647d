package com.zendania.targetscope

import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alexvas.rtsp.RtspClient
import com.alexvas.utils.VideoCodecUtils
import com.zendania.targetscope.decode.FrameQueue

class RtspEventListener(private val thread: MainActivity.RtspThread) :
    RtspClient.RtspClientListener {
    /**
     * Called when client is connecting to server.
     */
    override fun onRtspConnecting() {
        // Status text lives in a view, so the update is posted to the main looper; textStatus may
        // be null.
        Handler(Looper.getMainLooper()).post {
            val tv = thread.activity.textStatus
            if (tv != null) tv.text = "RTSP connecting"
        }
    }

    /**
     * Called when client connected to server.
     * @param sdpInfo Session Description Protocol info
     */
    override fun onRtspConnected(sdpInfo: RtspClient.SdpInfo) {
        Handler(Looper.getMainLooper()).post {
            var texInfo = ""
            if (sdpInfo.videoTrack != null) texInfo += "video"
            if (sdpInfo.audioTrack != null) {
                if (texInfo.isNotEmpty()) texInfo += ", "
                texInfo += "audio"
            }
            val tv = thread.activity.textStatus
            if (tv != null) tv.text = "RTSP connected ($texInfo)"
        }

        // Initialize video
        if (sdpInfo.videoTrack != null) {
            // Cleared first so frames from an earlier session never precede the new config frame.
            thread.activity.videoFrameQueue.clear()

            // Codec ids other than 0 and 1 leave videoMimeType at its previous value.
            when (sdpInfo.videoTrack?.videoCodec) {
                0 -> thread.activity.videoMimeType = MediaFormat.MIMETYPE_VIDEO_AVC // H.264
                1 -> thread.activity.videoMimeType = MediaFormat.MIMETYPE_VIDEO_HEVC // H.265
            }
            when (sdpInfo.audioTrack?.audioCodec) {
                0 -> thread.activity.audioMimeType = MediaFormat.MIMETYPE_AUDIO_AAC // AAC
            }

            // SPS and PPS from the SDP are queued together as the first video frame
            val sps = sdpInfo.videoTrack?.sps
            val pps = sdpInfo.videoTrack?.pps
            if (sps != null && pps != null) {
                // Example: a 10-byte SPS and a 4-byte PPS give a 14-byte buffer with the PPS at
                // offset 10.
                val sps_pps_size = sps.size + pps.size
                val videoSpsPps = ByteArray(sps_pps_size)
                System.arraycopy(sps, 0, videoSpsPps, 0, sps.size)
                System.arraycopy(pps, 0, videoSpsPps, sps.size, pps.size)
                // Pushed with timestamp 0 so the parameter sets reach the queue before any
                // received unit.
                thread.activity.videoFrameQueue.push(FrameQueue.Frame(videoSpsPps, 0, sps_pps_size, 0))
            } else {
                Log.d(TAG, "RTSP SPS and PPS NAL units missed in SDP")
            }
        }

        // Initialize audio
        if (sdpInfo.audioTrack != null) {
            thread.activity.audioFrameQueue.clear()
            when (sdpInfo.audioTrack?.audioCodec) {
                0 -> thread.activity.audioMimeType = MediaFormat.MIMETYPE_AUDIO_AAC // AAC
            }
            // The enclosing null check is what keeps these !! from throwing.
            thread.activity.audioSampleRate = sdpInfo.audioTrack!!.sampleRateHz
            thread.activity.audioChannelCount = sdpInfo.audioTrack!!.channels
            thread.activity.audioCodecConfig = sdpInfo.audioTrack?.config
        }

        // Runs once both queues are primed; unlike the status text, it is not posted to the main
        // looper.
        thread.activity.onRtspClientConnected()
    }

    /**
     * Called when client failed to connect to server.
     * @param message Error message
     */
    override fun onRtspFailed(message: String) {
        Handler(Looper.getMainLooper()).post {
            val tv = thread.activity.textStatus
            if (tv != null) tv.text = "RTSP failed: $message"
        }
        // Failure and disconnect both mark the stream stopped and then hand off to failure
        // handling.
        thread.activity.rtspStopped.set(true)
        thread.activity.handleStreamFailure()
        Log.d("failure", "failed")
    }

    /**
     * Called when client disconnected from server.
     */
    override fun onRtspDisconnected() {
        Handler(Looper.getMainLooper()).post {
            val tv = thread.activity.textStatus
            if (tv != null) tv.text = "RTSP disconnected"
        }
        thread.activity.rtspStopped.set(true)
        thread.activity.handleStreamFailure()
        Log.d("failure", "disconnected")
    }

    /**
     * Called when client failed to authorize on server.
     */
    override fun onRtspFailedUnauthorized() {
        Handler(Looper.getMainLooper()).post {
            val tv = thread.activity.textStatus
            if (tv != null) tv.text = "RTSP username or password is incorrect"
        }
        // Bad credentials only mark the stream stopped; handleStreamFailure is not called here.
        thread.activity.rtspStopped.set(true)
    }

    /**
     * Called when video NAL unit received.
     * @param data Byte array containing the NAL unit
     * @param offset  Offset in array where data starts
     * @param length  Length of NAL unit data in buffer
     * @param rtpTimestamp Timestamp in RTP packet
     */
    override fun onRtspVideoNalUnitReceived(data: ByteArray, offset: Int, length: Int, rtpTimestamp: Long) {
        val nalList = ArrayList<VideoCodecUtils.NalUnit>()
        val count: Int = VideoCodecUtils.getH264NalUnits(data, offset, length - 1, nalList)
        var str = ""
        for (nal in nalList) str += ", " + VideoCodecUtils.getH264NalUnitTypeString(nal.type) + " (" + nal.length + " bytes)"
        // Strips the leading ", " added before the first entry when any units were found.
        if (count > 0) str = str.substring(2)
        // Every non-empty unit is queued whole, whatever the parsed NAL count.
        if (length > 0) thread.activity.videoFrameQueue.push(FrameQueue.Frame(data, offset, length, rtpTimestamp))
    }

    /**
     * Called when audio sample received.
     * @param sample Byte array containing the sample
     * @param offset  Offset in array where data starts
     * @param length  Length of sample data in buffer
     * @param rtpTimestamp Timestamp in RTP packet
     */
    override fun onRtspAudioSampleReceived(sample: ByteArray, offset: Int, length: Int, rtpTimestamp: Long) {
        // Zero-length samples are dropped rather than queued.
        if (length > 0) thread.activity.audioFrameQueue.push(FrameQueue.Frame(sample, offset, length, rtpTimestamp))
    }
}
