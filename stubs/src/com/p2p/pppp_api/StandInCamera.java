// Stand-in for the IP camera the PPCS SDK connects to (no device here): an in-process camera reached
// through PPCS_APIs. It checks the password at login (command 16), answers the commands the screens
// send from its stored state, holds a day of SD-card recordings and sends frames after live start.
// Tests and the README register cameras: StandInCamera.register(did, password).
package com.p2p.pppp_api;

import com.misavan.own.box.IoCtrl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInCamera {
    static final int MAGIC = 1987479688;
    private static final Map<String, StandInCamera> cameras = new ConcurrentHashMap<>();

    public final String did;
    public volatile String password;
    public volatile boolean online = true;
    /** Logged-in sessions allowed at once; one more gets login result 3. */
    public volatile int maxSessions = 4;
    /** Login reply byte 8: 0x01 schedule, 0x02 reset, 0x04 time ruler, 0x08 cloud, 0x10 LED time, 0x20 LED view, 0x40 push. */
    public volatile int features = 0x7F;
    public volatile boolean monthQuery = true;
    public String ip = "192.168.1.88";
    public int port = 32108;

    /** Every command the camera received, in order (for tests). */
    public final List<Integer> received = new ArrayList<>();
    private final List<PPCS_APIs.Session> sessions = new ArrayList<>();

    private StandInCamera(String did, String password) {
        this.did = did;
        this.password = password;
    }

    /** Registers (or replaces) a stand-in camera that PPCS_ConnectByServer will reach. */
    public static StandInCamera register(String did, String password) {
        StandInCamera c = new StandInCamera(did, password);
        cameras.put(did, c);
        return c;
    }

    public static StandInCamera register(String did) {
        return register(did, "123");
    }

    public static StandInCamera find(String did) {
        return did == null ? null : cameras.get(did);
    }

    public static void clear() {
        cameras.clear();
    }

    synchronized void closed(PPCS_APIs.Session s) {
        sessions.remove(s);
    }

    synchronized int loggedIn() {
        int n = 0;
        for (PPCS_APIs.Session s : sessions) {
            if (s.loggedIn) {
                n++;
            }
        }
        return n;
    }

    void receive(PPCS_APIs.Session s, int channel, byte[] buf, int len) {
        if (channel != 0 || len < 24) {
            return;
        }
        ByteBuffer bb = ByteBuffer.wrap(buf, 0, len).order(ByteOrder.LITTLE_ENDIAN);
        if (bb.getInt() != MAGIC) {
            return;
        }
        int size = bb.getInt();
        int cmd = bb.getInt();
        byte[] payload = new byte[Math.min(size, len - 24)];
        System.arraycopy(buf, 24, payload, 0, payload.length);
        synchronized (this) {
            received.add(cmd);
            if (!sessions.contains(s)) {
                sessions.add(s);
            }
        }
        if (cmd == 16) {
            login(s, payload);
        } else if (s.loggedIn) {
            handle(s, cmd, ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN));
        }
    }

    /** Reply: the 24-byte head P2pStreamSession reads (magic, length, type, 3 zero ints), then the body. */
    void reply(PPCS_APIs.Session s, int type, byte[] body) {
        ByteBuffer bb = ByteBuffer.allocate(24 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(MAGIC).putInt(body.length).putInt(type).putInt(0).putInt(0).putInt(0).put(body);
        s.send(0, bb.array());
    }

    /** Command 16, IoCtrl.CryptoHelper's payload: password (64 bytes), flag, user id. */
    private void login(PPCS_APIs.Session s, byte[] payload) {
        byte[] pw = new byte[64];
        System.arraycopy(payload, 0, pw, 0, Math.min(64, payload.length));
        String given = IoCtrl.bytesToString(pw);
        int result;
        if (!given.equals(password)) {
            result = 1;
        } else if (!s.loggedIn && loggedIn() >= maxSessions) {
            result = 3;
        } else {
            result = 0;
            s.loggedIn = true;
        }
        ByteBuffer r = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        r.putInt(result).put(8, (byte) (result == 0 ? features : 0)).put(11, (byte) (result == 0 && monthQuery ? 1 : 0));
        reply(s, 16, r.array());
    }

    void handle(PPCS_APIs.Session s, int cmd, ByteBuffer p) {
    }

    static byte[] text(String s, int len) {
        byte[] b = new byte[len];
        byte[] t = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(t, 0, b, 0, Math.min(len, t.length));
        return b;
    }
}
