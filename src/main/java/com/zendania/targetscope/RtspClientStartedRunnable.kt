package com.zendania.targetscope

/**
 * Notify to activity that RTSP client started.
 */
private class RtspClientStartedRunnable(private val thread: MainActivity.RtspThread) : Runnable {
    /**
     * Wraps the activity callback so it can be posted to a handler.
     */
    override fun run() {
        thread.activity.onRtspClientStarted()
    }
}
