// Replacement, written for TargetScope, of the part of the com.alexvas RTSP client library
// (served by no registry) that the app calls: one RTSP session over TCP (OPTIONS, DESCRIBE, SETUP
// with RTP interleaved, PLAY), H.264 RTP payloads turned into Annex-B NAL units, AAC samples.
package com.alexvas.rtsp;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RtspClient {
    public interface RtspClientListener {
        void onRtspConnecting();
        void onRtspConnected(SdpInfo sdpInfo);
        void onRtspVideoNalUnitReceived(byte[] data, int offset, int length, long rtpTimestamp);
        void onRtspAudioSampleReceived(byte[] data, int offset, int length, long rtpTimestamp);
        void onRtspDisconnected();
        void onRtspFailedUnauthorized();
        void onRtspFailed(String message);
    }

    public static class SdpInfo {
        public VideoTrack videoTrack;
        public AudioTrack audioTrack;
    }

    public static class VideoTrack {
        /** 0 H.264, 1 H.265 */
        public int videoCodec;
        /** With their Annex-B start codes */
        public byte[] sps;
        public byte[] pps;
        String control;
    }

    public static class AudioTrack {
        /** 0 AAC */
        public int audioCodec;
        public int sampleRateHz;
        public int channels;
        public byte[] config;
        String control;
    }

    public static class Builder {
        private final Socket socket;
        private final String uri;
        private final AtomicBoolean exitFlag;
        private final RtspClientListener listener;
        private boolean requestVideo = true;
        private boolean requestAudio = true;
        private boolean debug;
        private String userAgent;
        private String username;
        private String password;

        public Builder(Socket socket, String uri, AtomicBoolean exitFlag, RtspClientListener listener) {
            this.socket = socket;
            this.uri = uri;
            this.exitFlag = exitFlag;
            this.listener = listener;
        }

        public Builder requestVideo(boolean requestVideo) { this.requestVideo = requestVideo; return this; }
        public Builder requestAudio(boolean requestAudio) { this.requestAudio = requestAudio; return this; }
        public Builder withDebug(boolean debug) { this.debug = debug; return this; }
        public Builder withUserAgent(String userAgent) { this.userAgent = userAgent; return this; }
        public Builder withCredentials(String username, String password) {
            this.username = username;
            this.password = password;
            return this;
        }

        public RtspClient build() { return new RtspClient(this); }
    }

    private static class UnauthorizedException extends IOException {
    }

    private static final byte[] START_CODE = {0, 0, 0, 1};

    private final Builder b;
    private InputStream in;
    private OutputStream out;
    private int cseq = 0;
    private String session;
    private String authHeader;
    private byte[] fragments = new byte[0];
    private int fragmentsLength = 0;

    private RtspClient(Builder builder) {
        b = builder;
    }

    /** Runs one session on the builder's socket; returns when the exit flag is set or the session ends. */
    public void execute() {
        b.listener.onRtspConnecting();
        try {
            in = new DataInputStream(new BufferedInputStream(b.socket.getInputStream()));
            out = b.socket.getOutputStream();
            request("OPTIONS", b.uri, null);
            Map<String, String> describe = request("DESCRIBE", b.uri, "Accept: application/sdp\r\n");
            String base = describe.getOrDefault("content-base", b.uri);
            SdpInfo sdp = parseSdp(describe.get(""));
            if (!b.requestVideo) sdp.videoTrack = null;
            if (!b.requestAudio) sdp.audioTrack = null;
            if (sdp.videoTrack != null) setup(control(base, sdp.videoTrack.control), 0);
            if (sdp.audioTrack != null) setup(control(base, sdp.audioTrack.control), 2);
            request("PLAY", base, "Range: npt=0.000-\r\n");
            b.listener.onRtspConnected(sdp);
            readRtp(sdp);
            b.listener.onRtspDisconnected();
        } catch (UnauthorizedException e) {
            b.listener.onRtspFailedUnauthorized();
        } catch (Exception e) {
            if (b.exitFlag.get()) b.listener.onRtspDisconnected();
            else b.listener.onRtspFailed(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private static String control(String base, String control) {
        if (control == null || control.equals("*")) return base;
        if (control.startsWith("rtsp://")) return control;
        return base.endsWith("/") ? base + control : base + "/" + control;
    }

    private void setup(String url, int channel) throws IOException {
        Map<String, String> r = request("SETUP", url,
                "Transport: RTP/AVP/TCP;unicast;interleaved=" + channel + "-" + (channel + 1) + "\r\n");
        String s = r.get("session");
        if (s != null) session = s.split(";")[0].trim();
    }

    /** Sends a request, answering one 401 with the credentials; returns the headers, lower-cased, and the body under "". */
    private Map<String, String> request(String method, String url, String headers) throws IOException {
        Map<String, String> r = send(method, url, headers);
        if (r.get(" status").equals("401")) {
            String challenge = r.get("www-authenticate");
            if (b.username == null || challenge == null) throw new UnauthorizedException();
            authHeader = challenge;
            r = send(method, url, headers);
            if (r.get(" status").equals("401")) throw new UnauthorizedException();
        }
        if (!r.get(" status").equals("200")) throw new IOException(method + " failed: " + r.get(" line"));
        return r;
    }

    private Map<String, String> send(String method, String url, String headers) throws IOException {
        StringBuilder req = new StringBuilder(method + " " + url + " RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\n");
        if (b.userAgent != null) req.append("User-Agent: ").append(b.userAgent).append("\r\n");
        if (session != null) req.append("Session: ").append(session).append("\r\n");
        if (authHeader != null) req.append("Authorization: ").append(authorization(method, url)).append("\r\n");
        if (headers != null) req.append(headers);
        req.append("\r\n");
        if (b.debug) System.out.print(req);
        out.write(req.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
        return readResponse();
    }

    private Map<String, String> readResponse() throws IOException {
        Map<String, String> r = new HashMap<>();
        String line = readLine();
        while (line.isEmpty()) line = readLine();
        r.put(" line", line);
        String[] status = line.split(" ");
        r.put(" status", status.length > 1 ? status[1] : "");
        for (line = readLine(); !line.isEmpty(); line = readLine()) {
            int colon = line.indexOf(':');
            if (colon > 0) r.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        byte[] body = new byte[Integer.parseInt(r.getOrDefault("content-length", "0"))];
        ((DataInputStream) in).readFully(body);
        r.put("", new String(body, StandardCharsets.UTF_8));
        if (b.debug) System.out.println(r.get(" line"));
        return r;
    }

    private String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) throw new IOException("Connection closed");
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    private String authorization(String method, String url) {
        String credentials = b.username + ":" + b.password;
        if (!authHeader.toLowerCase().startsWith("digest")) {
            return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        }
        String realm = param(authHeader, "realm");
        String nonce = param(authHeader, "nonce");
        String qop = param(authHeader, "qop");
        String ha1 = md5(b.username + ":" + realm + ":" + b.password);
        String ha2 = md5(method + ":" + url);
        String auth = "Digest username=\"" + b.username + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                + "\", uri=\"" + url + "\", response=\"";
        if (qop == null) return auth + md5(ha1 + ":" + nonce + ":" + ha2) + "\"";
        String nc = String.format("%08x", cseq);
        String cnonce = Long.toHexString(System.nanoTime());
        return auth + md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)
                + "\", qop=auth, nc=" + nc + ", cnonce=\"" + cnonce + "\"";
    }

    private static String param(String header, String name) {
        Matcher m = Pattern.compile(name + "=\"?([^\",]*)\"?").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", x));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static SdpInfo parseSdp(String sdp) {
        SdpInfo info = new SdpInfo();
        String media = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                media = line.substring(2).split(" ")[0];
                if (media.equals("video")) info.videoTrack = new VideoTrack();
                else if (media.equals("audio")) info.audioTrack = new AudioTrack();
            } else if (line.startsWith("a=rtpmap:")) {
                String[] encoding = line.substring(line.indexOf(' ') + 1).split("/");
                String name = encoding[0].toUpperCase();
                if ("video".equals(media)) {
                    info.videoTrack.videoCodec = name.equals("H265") ? 1 : 0;
                } else if ("audio".equals(media)) {
                    info.audioTrack.audioCodec = name.equals("MPEG4-GENERIC") ? 0 : -1;
                    info.audioTrack.sampleRateHz = Integer.parseInt(encoding[1].trim());
                    info.audioTrack.channels = encoding.length > 2 ? Integer.parseInt(encoding[2].trim()) : 1;
                }
            } else if (line.startsWith("a=fmtp:")) {
                String sets = param(line, "sprop-parameter-sets");
                if ("video".equals(media) && sets != null) {
                    String[] ps = sets.split(",");
                    info.videoTrack.sps = withStartCode(Base64.getDecoder().decode(ps[0].trim()));
                    if (ps.length > 1) info.videoTrack.pps = withStartCode(Base64.getDecoder().decode(ps[1].trim()));
                }
                String config = param(line, "config");
                if ("audio".equals(media) && config != null) {
                    byte[] c = new byte[config.length() / 2];
                    for (int i = 0; i < c.length; i++) c[i] = (byte) Integer.parseInt(config.substring(2 * i, 2 * i + 2), 16);
                    info.audioTrack.config = c;
                }
            } else if (line.startsWith("a=control:")) {
                String control = line.substring("a=control:".length()).trim();
                if ("video".equals(media)) info.videoTrack.control = control;
                else if ("audio".equals(media)) info.audioTrack.control = control;
            }
        }
        return info;
    }

    private static byte[] withStartCode(byte[] nal) {
        byte[] r = new byte[START_CODE.length + nal.length];
        System.arraycopy(START_CODE, 0, r, 0, START_CODE.length);
        System.arraycopy(nal, 0, r, START_CODE.length, nal.length);
        return r;
    }

    /** Reads interleaved RTP ('$', channel, length) until the exit flag is set or the server closes. */
    private void readRtp(SdpInfo sdp) throws IOException {
        DataInputStream data = (DataInputStream) in;
        while (!b.exitFlag.get()) {
            int first;
            try {
                first = data.read();
            } catch (SocketTimeoutException e) {
                continue;
            }
            if (first == -1) return;
            if (first != '$') {
                // An RTSP message between packets: read and drop it
                readLine();
                for (String line = readLine(); !line.isEmpty(); line = readLine()) {
                    if (line.toLowerCase().startsWith("content-length:")) data.skipBytes(Integer.parseInt(line.substring(15).trim()));
                }
                continue;
            }
            int channel = data.readUnsignedByte();
            byte[] packet = new byte[data.readUnsignedShort()];
            data.readFully(packet);
            if (packet.length < 12) continue;
            int headerLength = 12 + 4 * (packet[0] & 0x0F);
            if ((packet[0] & 0x10) != 0) {
                headerLength += 4 + 4 * (((packet[headerLength + 2] & 0xFF) << 8) | (packet[headerLength + 3] & 0xFF));
            }
            int end = packet.length - (((packet[0] & 0x20) != 0) ? (packet[packet.length - 1] & 0xFF) : 0);
            long timestamp = ((packet[4] & 0xFFL) << 24) | ((packet[5] & 0xFF) << 16) | ((packet[6] & 0xFF) << 8) | (packet[7] & 0xFF);
            if (channel == 0 && sdp.videoTrack != null) {
                videoPayload(packet, headerLength, end, timestamp);
            } else if (channel == 2 && sdp.audioTrack != null) {
                audioPayload(packet, headerLength, end, timestamp);
            }
        }
    }

    /** H.264 (RFC 6184): a single NAL unit, STAP-A or FU-A. */
    private void videoPayload(byte[] p, int start, int end, long timestamp) {
        if (end <= start) return;
        int type = p[start] & 0x1F;
        if (type >= 1 && type <= 23) {
            nal(p, start, end - start, timestamp);
        } else if (type == 24) {
            for (int i = start + 1; i + 2 <= end; ) {
                int size = ((p[i] & 0xFF) << 8) | (p[i + 1] & 0xFF);
                i += 2;
                if (i + size > end) break;
                nal(p, i, size, timestamp);
                i += size;
            }
        } else if (type == 28 && end - start > 2) {
            int fuHeader = p[start + 1] & 0xFF;
            if ((fuHeader & 0x80) != 0) {
                fragmentsLength = 0;
                append(new byte[]{(byte) ((p[start] & 0xE0) | (fuHeader & 0x1F))}, 0, 1);
            }
            if (fragmentsLength == 0) return; // the start fragment was lost
            append(p, start + 2, end - start - 2);
            if ((fuHeader & 0x40) != 0) {
                nal(fragments, 0, fragmentsLength, timestamp);
                fragmentsLength = 0;
            }
        }
    }

    private void append(byte[] p, int offset, int length) {
        if (fragmentsLength + length > fragments.length) {
            fragments = java.util.Arrays.copyOf(fragments, 2 * (fragmentsLength + length));
        }
        System.arraycopy(p, offset, fragments, fragmentsLength, length);
        fragmentsLength += length;
    }

    private void nal(byte[] p, int offset, int length, long timestamp) {
        byte[] unit = new byte[START_CODE.length + length];
        System.arraycopy(START_CODE, 0, unit, 0, START_CODE.length);
        System.arraycopy(p, offset, unit, START_CODE.length, length);
        b.listener.onRtspVideoNalUnitReceived(unit, 0, unit.length, timestamp);
    }

    /** AAC (RFC 3640, AAC-hbr): 16-bit AU headers of 13-bit sizes, then the AUs. */
    private void audioPayload(byte[] p, int start, int end, long timestamp) {
        if (end - start < 2) return;
        int headersLength = (((p[start] & 0xFF) << 8) | (p[start + 1] & 0xFF)) / 8;
        int au = start + 2 + headersLength;
        for (int h = start + 2; h + 1 < start + 2 + headersLength; h += 2) {
            int size = (((p[h] & 0xFF) << 8) | (p[h + 1] & 0xFF)) >> 3;
            if (au + size > end) break;
            b.listener.onRtspAudioSampleReceived(p, au, size, timestamp);
            au += size;
        }
    }
}
