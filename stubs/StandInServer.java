package stubs;

/*
 * StandInServer: a stand-in for the PC-side "whiteboard server" program that the Android app talks to.
 * It serves on this machine only: UDP announcements go to multicast 230.66.88.11:18998 with TTL 0 on the
 * interface of the first non-loopback IPv4 address (the one the app joins), the HTTP update info listens
 * on 127.0.0.1 only.
 * It does the real work in plain Java 17: link check by password, heartbeat echo, mouse/keys/custom control
 * (logged and remembered), file/image uploads written to a directory, desktop frames rendered as JPEG.
 * Run: java stubs/StandInServer.java name=PC-1 port=20000 password=666999 dir=uploads [http=18999 version=2 url=... notes=...]
 */

import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class StandInServer {
    static final String GROUP = "230.66.88.11";
    static final int ANNOUNCE_PORT = 18998, CHUNK = 60000, W = 640, H = 400;

    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final String name, password;
    private final int tcpPort;
    public final File uploadDir;
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<>());
    private final AtomicInteger frames = new AtomicInteger(), sessions = new AtomicInteger();
    private volatile boolean running;
    private volatile ServerSocket server;
    private volatile MulticastSocket mcast;
    private volatile HttpServer http;
    private volatile int lastX = -1, lastY = -1;
    private volatile String lastKeys = "", lastUpload = "";

    public StandInServer(String name, int tcpPort, String password, File uploadDir) {
        this.name = name; this.tcpPort = tcpPort; this.password = password; this.uploadDir = uploadDir;
        System.setProperty("java.awt.headless", "true");
    }

    public int framesServed() { return frames.get(); }

    private void say(String line) { log.add(line); System.out.println(line); }

    private static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Starts the TCP server on all local addresses and the UDP announcements (every second). */
    public void start() throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress((InetAddress) null, tcpPort));
        server = ss;
        MulticastSocket ms = new MulticastSocket();
        ms.setTimeToLive(0);
        ms.setNetworkInterface(lanInterface());
        mcast = ms;
        running = true;
        daemon("standin-accept", () -> {
            while (running) {
                try {
                    Socket s = ss.accept();
                    clients.add(s);
                    if (!running) close(s);
                    daemon("standin-conn", () -> handle(s));
                } catch (IOException e) { if (!running) break; }
            }
        });
        daemon("standin-announce", this::announceLoop);
        say("listening on port " + tcpPort + " as " + name);
    }

    /** The interface of the first non-loopback IPv4 address, else the loopback one. */
    static NetworkInterface lanInterface() throws SocketException {
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress addr : Collections.list(nif.getInetAddresses()))
                if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) return nif;
        return NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
    }

    private void announceLoop() {
        byte[] nm = name.getBytes(StandardCharsets.UTF_8);
        byte[] pw = password.getBytes(StandardCharsets.US_ASCII);
        int pl = Math.min(pw.length, 7);
        ByteBuffer b = le(24 + nm.length);
        b.putShort(10, (short) (24 + nm.length)).putShort(12, (short) tcpPort).put(14, (byte) pl);
        b.put(15, pw, 0, pl).putShort(22, (short) nm.length).put(24, nm);
        boolean complained = false;
        while (running) {
            try {
                mcast.send(new DatagramPacket(b.array(), b.capacity(), InetAddress.getByName(GROUP), ANNOUNCE_PORT));
            } catch (IOException e) {
                if (!running) break;
                if (!complained) say("announce error " + e.getMessage());
                complained = true;
            }
            try { Thread.sleep(1000); } catch (InterruptedException e) { break; }
        }
    }

    /** Serves GET /update on 127.0.0.1:httpPort: version code, download URL, then the notes. */
    public void serveUpdate(int httpPort, int versionCode, String downloadUrl, String notes) throws IOException {
        HttpServer hs = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        byte[] body = (versionCode + "\n" + downloadUrl + "\n" + (notes == null ? "" : notes)).getBytes(StandardCharsets.UTF_8);
        hs.createContext("/update", ex -> {
            try (ex) {
                if (!"GET".equals(ex.getRequestMethod())) { ex.sendResponseHeaders(405, -1); return; }
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                say("update served");
            }
        });
        hs.setExecutor(null); // requests run on the dispatcher thread
        try { daemon("standin-http-start", hs::start).join(); } // the dispatcher inherits daemon status
        catch (InterruptedException e) { hs.stop(0); throw new InterruptedIOException("interrupted"); }
        http = hs;
        say("update info on http://127.0.0.1:" + httpPort + "/update");
    }

    /** Closes everything: server socket, every client socket, multicast sender, http server. */
    public void stop() {
        running = false;
        close(server);
        synchronized (clients) { for (Socket s : clients) close(s); clients.clear(); }
        close(mcast);
        HttpServer hs = http;
        if (hs != null) hs.stop(0);
        say("stopped");
    }

    private static void close(Closeable c) { try { if (c != null) c.close(); } catch (IOException ignored) { } }

    private static ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

    private static byte[] header(int cmd, int sub, int session, int index, int len) {
        return le(12).putShort((short) cmd).putShort((short) sub).putInt(session)
                .putShort((short) index).putShort((short) len).array();
    }

    // ---- one connection ----

    private void handle(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            byte[] link = new byte[20];
            in.readFully(link);
            ByteBuffer lh = ByteBuffer.wrap(link).order(ByteOrder.LITTLE_ENDIAN);
            int pz = 12;
            while (pz < 20 && link[pz] != 0) pz++;
            String given = new String(link, 12, pz - 12, StandardCharsets.US_ASCII);
            if ((lh.getShort(0) & 0xffff) != 1 || (lh.getShort(10) & 0xffff) != 8 || !given.equals(password)) {
                say("link refused");
                return;
            }
            out.write(link);
            out.flush();
            say("link ok");
            int session = 0, expected = 0, total = 0;
            ByteArrayOutputStream data = null;
            String upName = null;
            byte[] hdr = new byte[12];
            while (running) {
                in.readFully(hdr);
                ByteBuffer h = ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN);
                int cmd = h.getShort(0) & 0xffff, sub = h.getShort(2) & 0xffff, sid = h.getInt(4);
                int idx = h.getShort(8) & 0xffff, len = h.getShort(10) & 0xffff;
                byte[] body = new byte[len];
                in.readFully(body);
                ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                if (cmd == 0xffff && sub == 0xffff) {
                    out.write(hdr);
                    say("heartbeat");
                } else if (cmd == 16 && sub == 1 && len >= 5) {
                    lastX = b.getShort(1) & 0xffff;
                    lastY = b.getShort(3) & 0xffff;
                    say("mouse " + (body[0] & 0xff) + " " + lastX + " " + lastY);
                } else if (cmd == 16 && sub == 2 && len >= 1) {
                    StringJoiner j = new StringJoiner(" ");
                    for (int i = 0; i < (body[0] & 0xff) && i + 1 < len; i++) j.add(String.format("%02X", body[i + 1] & 0xff));
                    lastKeys = j.toString();
                    say("keys " + lastKeys);
                } else if (cmd == 16 && sub == 3 && len >= 1) {
                    say("custom " + (body[0] & 0xff));
                } else if (cmd == 17 && sub == 1 && len >= 13) {
                    total = b.getInt(0);
                    int nl = b.getShort(11) & 0xffff;
                    upName = new String(body, 13, Math.min(nl, len - 13), StandardCharsets.UTF_8);
                    upName = upName.substring(Math.max(upName.lastIndexOf('/'), upName.lastIndexOf('\\')) + 1);
                    session = sessions.incrementAndGet();
                    expected = 0;
                    data = new ByteArrayOutputStream(Math.max(total, 0));
                    out.write(header(17, 1, session, 0, 0));
                    if (total <= 0) { finishUpload(upName, data.toByteArray()); data = null; }
                } else if (cmd == 17 && sub == 2) {
                    if (data == null || sid != session || idx != expected) { say("upload error"); return; }
                    out.write(header(17, 2, sid, idx, 0));
                    data.write(body);
                    expected++;
                    if (data.size() >= total) { finishUpload(upName, data.toByteArray()); data = null; }
                } else if (cmd == 18 && sub == 1) {
                    sendFrame(out);
                } else {
                    say("unknown " + cmd + " " + sub);
                }
                out.flush();
            }
        } catch (IOException e) {
            // EOF or socket error: the connection ends quietly
        } finally {
            clients.remove(s);
        }
    }

    private void finishUpload(String fileName, byte[] bytes) throws IOException {
        uploadDir.mkdirs();
        Files.write(new File(uploadDir, fileName).toPath(), bytes);
        lastUpload = fileName;
        say("upload " + fileName + " " + bytes.length);
    }

    private void sendFrame(OutputStream out) throws IOException {
        try { Thread.sleep(40); } catch (InterruptedException e) { throw new InterruptedIOException(); } // about 25 frames a second, as a screen capture
        int n = frames.incrementAndGet();
        byte[] jpeg = render(n);
        out.write(header(18, 1, 0, 0, 4));
        out.write(le(4).putInt(jpeg.length).array());
        for (int off = 0, i = 0; off < jpeg.length; off += CHUNK, i++) {
            int len = Math.min(CHUNK, jpeg.length - off);
            out.write(header(18, 2, 0, i, len));
            out.write(jpeg, off, len);
        }
        if (n % 50 == 0) say("frame " + n);
    }

    private byte[] render(int n) throws IOException {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, W, H);
        int x = lastX < 0 ? W / 2 : (int) (lastX * (long) (W - 1) / 65535);
        int y = lastY < 0 ? H / 2 : (int) (lastY * (long) (H - 1) / 65535);
        g.setColor(Color.RED);
        g.fillOval(x - 8, y - 8, 16, 16);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
        g.drawString("keys: " + lastKeys, 10, 24);
        g.drawString("upload: " + lastUpload, 10, 48);
        g.drawString("frame " + n, 10, 72);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        if (!ImageIO.write(img, "jpg", bo)) throw new IOException("no JPEG writer");
        return bo.toByteArray();
    }

    public static void main(String[] args) {
        Map<String, String> a = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) a.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        StandInServer s = new StandInServer(a.getOrDefault("name", "PC-1"), Integer.parseInt(a.getOrDefault("port", "20000")),
                a.getOrDefault("password", "666999"), new File(a.getOrDefault("dir", "uploads")));
        try {
            s.start();
            if (a.containsKey("http"))
                s.serveUpdate(Integer.parseInt(a.get("http")), Integer.parseInt(a.getOrDefault("version", "1")),
                        a.getOrDefault("url", ""), a.getOrDefault("notes", ""));
            Thread.currentThread().join(); // runs until killed
        } catch (IOException | InterruptedException e) {
            System.err.println("stand-in server failed: " + e);
            s.stop();
            System.exit(1);
        }
    }
}
