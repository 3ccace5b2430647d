/*
 * Shows a long toast on the activity's context saying the camera connection failed and which
 * settings to check.
 */
package com.zendania.targetscope

import android.widget.Toast

internal fun showRtspConnectFailedToast(thread: MainActivity.RtspThread) {
    Toast.makeText(
        thread.activity.context,
        "Unable to connect to camera. Please confirm that you are connected to the correct" +
                " network and have entered the correct IP address",
        Toast.LENGTH_LONG
    ).show()
}
