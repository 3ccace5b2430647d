// Replacement, written for TargetScope, of the part of the com.alexvas RTSP client library
// (served by no registry) that the app calls: opening and closing the camera's RTSP socket.
package com.alexvas.utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetUtils {
    /** Connects within timeoutMs; reads then time out after timeoutMs too. */
    public static Socket createSocketAndConnect(String host, int port, int timeoutMs) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeoutMs);
        socket.setSoTimeout(timeoutMs);
        return socket;
    }

    public static void closeSocket(Socket socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }
}
