package com.zendania.targetscope

private const val DEBUG = true

internal val TAG = MainActivity::class.java.simpleName

/**
 * 554 is the well-known default port for RTSP.
 */
private const val DEFAULT_RTSP_PORT = 554
