// Stand-in for the IP camera (a device, not rebuilt): run with `java stubs/camera/CameraStandIn.java`.
// RTSP on 127.0.0.1:554 at /live/0/main streams a plain grey H.264 picture (1280x720, 25 fps) over RTP
// interleaved on the RTSP connection; ONVIF PTZ on 127.0.0.1:80 at /onvif/ptz_service answers each SOAP
// POST and prints one line naming what was asked. The app's tests start the same servers on free ports.
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraStandIn {
    static final int WIDTH = 1280, HEIGHT = 720, MBS = (WIDTH / 16) * (HEIGHT / 16), MAX_PAYLOAD = 1400;
    static final byte[] SPS = sps(), PPS = pps();
    /** Each line printed for an ONVIF request, for whoever wants to wait on it */
    public static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /** The SOAP body of each of those requests, in the same order */
    public static final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();

    public static void main(String[] args) throws IOException {
        startRtsp(554);
        startOnvif(80);
        System.out.println("Camera stand-in: rtsp://127.0.0.1:554/live/0/main and http://127.0.0.1:80/onvif/ptz_service");
    }

    // ---- ONVIF PTZ ----

    public static int startOnvif(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/onvif/ptz_service", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // This stub never reads the Security header, so every POST gets 200 and a response
            // whatever its Password digest, Nonce or Created. An ONVIF device that checks the WS
            // UsernameToken answers a wrong digest with a NotAuthorized SOAP fault.
            Matcher op = Pattern.compile("Body>\\s*<(?:\\w+:)?(\\w+)").matcher(body);
            String action = op.find() ? op.group(1) : "unknown";
            StringBuilder line = new StringBuilder(action);
            Matcher velocity = Pattern.compile("<(PanTilt|Zoom) (x=\"[^\"]*\"(?: y=\"[^\"]*\")?)").matcher(body);
            while (velocity.find()) line.append(' ').append(velocity.group(1)).append(' ').append(velocity.group(2).trim());
            Matcher token = Pattern.compile("<PresetToken>([^<]*)</PresetToken>").matcher(body);
            String preset = token.find() ? token.group(1) : null;
            if (preset != null) line.append(" PresetToken ").append(preset);
            System.out.println("ONVIF " + line);
            bodies.add(body);
            requests.add(line.toString());
            // An operation this stub does not know, "unknown" included, still gets a Response
            // element named after it, where an ONVIF service answers an unsupported action with a
            // SOAP fault.
            String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\"><env:Body><tptz:"
                    + action + "Response>" + (action.equals("SetPreset") ? "<tptz:PresetToken>" + preset + "</tptz:PresetToken>" : "")
                    + "</tptz:" + action + "Response></env:Body></env:Envelope>";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    // ---- RTSP ----

    public static int startRtsp(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    static void serve(Socket client) {
        Thread sender = null;
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = socket.getOutputStream();
            String requestLine;
            while ((requestLine = in.readLine()) != null) {
                if (requestLine.isEmpty()) continue;
                String cseq = "0";
                int contentLength = 0;
                for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                    if (h.toLowerCase().startsWith("cseq:")) cseq = h.substring(5).trim();
                    if (h.toLowerCase().startsWith("content-length:")) contentLength = Integer.parseInt(h.substring(15).trim());
                }
                in.skip(contentLength);
                String[] parts = requestLine.split(" ");
                String method = parts[0], url = parts.length > 1 ? parts[1] : "";
                System.out.println("RTSP " + method + " " + url);
                String headers = "", body = "", status = "200 OK";
                switch (method) {
                    case "OPTIONS":
                        headers = "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n";
                        break;
                    case "DESCRIBE":
                        if (!url.endsWith("/live/0/main")) {
                            status = "404 Not Found";
                            break;
                        }
                        body = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=Camera stand-in\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n"
                                + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                                + "a=fmtp:96 packetization-mode=1;profile-level-id=42C01F;sprop-parameter-sets="
                                + Base64.getEncoder().encodeToString(SPS) + "," + Base64.getEncoder().encodeToString(PPS) + "\r\n"
                                + "a=control:trackID=0\r\n";
                        headers = "Content-Base: " + url + "/\r\nContent-Type: application/sdp\r\n";
                        break;
                    case "SETUP":
                        headers = "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: 5EC0DE;timeout=60\r\n";
                        break;
                    case "PLAY":
                        headers = "Session: 5EC0DE\r\n";
                        break;
                    case "TEARDOWN":
                        break;
                    default:
                        status = "405 Method Not Allowed";
                }
                byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
                synchronized (out) {
                    out.write(("RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n" + headers + "Content-Length: "
                            + bodyBytes.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(bodyBytes);
                    out.flush();
                }
                if (method.equals("TEARDOWN")) break;
                if (method.equals("PLAY") && sender == null) {
                    sender = new Thread(() -> stream(out));
                    sender.start();
                }
            }
        } catch (IOException e) {
            // the client left
        } finally {
            if (sender != null) sender.interrupt();
        }
    }

    /** SPS and PPS, then a frame every 40 ms: an IDR each second, P frames between. */
    static void stream(OutputStream out) {
        int seq = 0;
        long timestamp = 0;
        try {
            seq = sendNal(out, SPS, seq, timestamp, false);
            seq = sendNal(out, PPS, seq, timestamp, false);
            for (int frame = 0; !Thread.currentThread().isInterrupted(); frame++) {
                seq = sendNal(out, frame % 25 == 0 ? idr(frame / 25) : pFrame(frame % 25), seq, timestamp, true);
                timestamp += 90000 / 25;
                Thread.sleep(40);
            }
        } catch (IOException | InterruptedException e) {
            // the client left or tore down
        }
    }

    /** One NAL unit: a single NAL packet when it fits, else FU-A fragments. Returns the next sequence number. */
    static int sendNal(OutputStream out, byte[] nal, int seq, long timestamp, boolean lastOfFrame) throws IOException {
        if (nal.length <= MAX_PAYLOAD) return sendRtp(out, nal, 0, nal.length, null, seq, timestamp, lastOfFrame);
        for (int i = 1; i < nal.length; i += MAX_PAYLOAD) {
            int n = Math.min(MAX_PAYLOAD, nal.length - i);
            boolean end = i + n == nal.length;
            byte[] fu = {(byte) ((nal[0] & 0xE0) | 28), (byte) ((i == 1 ? 0x80 : 0) | (end ? 0x40 : 0) | (nal[0] & 0x1F))};
            seq = sendRtp(out, nal, i, n, fu, seq, timestamp, lastOfFrame && end);
        }
        return seq;
    }

    static int sendRtp(OutputStream out, byte[] data, int offset, int length, byte[] prefix, int seq, long ts, boolean marker) throws IOException {
        int size = 12 + (prefix == null ? 0 : prefix.length) + length;
        byte[] header = {'$', 0, (byte) (size >> 8), (byte) size, (byte) 0x80, (byte) ((marker ? 0x80 : 0) | 96),
                (byte) (seq >> 8), (byte) seq, (byte) (ts >> 24), (byte) (ts >> 16), (byte) (ts >> 8), (byte) ts, 0x5E, (byte) 0xC0, (byte) 0xDE, 0};
        synchronized (out) {
            out.write(header);
            if (prefix != null) out.write(prefix);
            out.write(data, offset, length);
            out.flush();
        }
        return (seq + 1) & 0xFFFF;
    }

    // ---- H.264: baseline, every macroblock of the IDR intra 16x16 DC with no residual (mid grey), every P macroblock skipped ----

    static byte[] sps() {
        Bits b = new Bits();
        b.u(8, 66); b.u(8, 0xC0); b.u(8, 31); // baseline, constrained, level 3.1
        b.ue(0); b.ue(0); b.ue(2); b.ue(1); b.u(1, 0); // sps id, log2_max_frame_num - 4, poc type 2, one ref frame
        b.ue(WIDTH / 16 - 1); b.ue(HEIGHT / 16 - 1);
        b.u(1, 1); b.u(1, 1); b.u(1, 0); b.u(1, 0); // frames only, direct 8x8, no cropping, no VUI
        return b.nal(0x67);
    }

    static byte[] pps() {
        Bits b = new Bits();
        b.ue(0); b.ue(0); b.u(1, 0); b.u(1, 0); b.ue(0); b.ue(0); b.ue(0); b.u(1, 0); b.u(2, 0);
        b.se(0); b.se(0); b.se(0); b.u(1, 1); b.u(1, 0); b.u(1, 0); // qp 26, deblocking control present
        return b.nal(0x68);
    }

    static byte[] idr(int idrId) {
        Bits b = new Bits();
        b.ue(0); b.ue(7); b.ue(0); b.u(4, 0); b.ue(idrId % 2); // first mb, I slice, pps, frame_num, idr_pic_id
        b.u(1, 0); b.u(1, 0); b.se(0); b.ue(1); // ref pic marking, qp delta, no deblocking
        for (int mb = 0; mb < MBS; mb++) {
            b.ue(3); b.ue(0); b.se(0); b.u(1, 1); // I_16x16 DC no cbp, chroma DC, qp delta, DC coeff_token: none
        }
        return b.nal(0x65);
    }

    static byte[] pFrame(int frameNum) {
        Bits b = new Bits();
        b.ue(0); b.ue(5); b.ue(0); b.u(4, frameNum % 16); // first mb, P slice, pps, frame_num
        b.u(1, 0); b.u(1, 0); b.u(1, 0); b.se(0); b.ue(1); // no override, no list change, sliding window, qp, no deblocking
        b.ue(MBS); // all skipped
        return b.nal(0x41);
    }

    static class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int current, count;

        void u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
        }

        void ue(int value) {
            int length = 32 - Integer.numberOfLeadingZeros(value + 1);
            u(length - 1, 0);
            u(length, value + 1);
        }

        void se(int value) {
            ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        /** The RBSP with its stop bit, emulation prevention bytes inserted, behind the NAL header byte */
        byte[] nal(int header) {
            u(1, 1);
            while (count != 0) u(1, 0);
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            nal.write(header);
            int zeros = 0;
            for (byte x : out.toByteArray()) {
                if (zeros >= 2 && (x & 0xFF) <= 3) {
                    nal.write(3);
                    zeros = 0;
                }
                nal.write(x);
                zeros = x == 0 ? zeros + 1 : 0;
            }
            return nal.toByteArray();
        }
    }
}
