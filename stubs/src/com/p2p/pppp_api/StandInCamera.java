// Stand-in for the IP camera the PPCS SDK connects to (no device here): an in-process camera reached
// through PPCS_APIs. It checks the password at login (command 16), answers the commands the screens
// send from its stored state (replies built with the layouts the screens parse), holds a day of
// SD-card recordings, streams frames after live start (channel 2) and playback start (channel 3).
// Tests and the README register cameras: StandInCamera.register(did, password).
package com.p2p.pppp_api;

import com.misavan.own.box.IoCtrl;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.AVIOCTRLDEFs.SAvEvent;
import com.tutk.IOTC.AVIOCTRLDEFs.STimeDay;
import com.tutk.IOTC.AVIOCTRLDEFs.SWifiAp;
import com.tutk.IOTC.AVIOCTRLDEFs.stTimerPlan;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class StandInCamera {
    static final int MAGIC = 1987479688;
    static final int WIDTH = 160, HEIGHT = 96;
    private static final Map<String, StandInCamera> cameras = new ConcurrentHashMap<>();

    public final String did;
    public volatile String password;
    public volatile boolean online = true;
    /** Answers PPCS_APIs.PPCS_LanSearch. */
    public volatile boolean onLan = true;
    /** Logged-in sessions allowed at once; one more gets login result 3. */
    public volatile int maxSessions = 4;
    /** Login reply byte 8: 0x01 schedule, 0x02 reset, 0x04 time ruler, 0x08 cloud, 0x10 LED time, 0x20 LED view, 0x40 push. */
    public volatile int features = 0x7F;
    public volatile boolean monthQuery = true;
    public String ip = "192.168.1.88";
    public int port = 32108;
    /** Commands whose set replies report failure (tests of the failure branches). */
    public final Set<Integer> refuse = new HashSet<>();

    // settings it stores and reports
    public String name = "IPCAM";
    public int motionEnable = 1, motionSensitivity = 50;
    public int recordMode = 0x12;
    public int videoMode;
    public int micVolume = 50, speakerVolume = 50;
    public byte[] timeZone = AVIOCTRLDEFs.SMsgAVIoctrlTimeZoneExt.parseContent(276, 1, 8, null, 0, 0);
    public final List<SWifiAp> wifi = new ArrayList<>();
    public String wifiPassword = "";
    public int networkType = 2;
    public final List<stTimerPlan> plans = new ArrayList<>();
    /** Light timers by channel, IoCtrl.LightSaveCmd records. */
    public final Map<Integer, byte[]> lights = new TreeMap<>();
    public int lightMode = 1;
    public boolean ledOn;
    public int cloudSwitch = 1, guard, flowMotion;
    public String model = "IPC-S1", vendor = "MATE";
    public int build = 20, chip = 7, mainVersion = 1, subVersion = 3;
    public int sdTotalMb = 30436, sdFreeMb = 12000;
    /** SD-card recordings (AVIOCTRLDEFs.SAvEvent); three of today by default. */
    public final List<SAvEvent> recordings = new ArrayList<>();

    // what it was sent (for tests)
    public final List<Integer> received = new ArrayList<>();
    public volatile int lastPtz = -1, talkBytes, liveQuality = -1, playSeek = -1;
    /** The recording playback last started (command 794, 16). */
    public volatile SAvEvent playing;

    private final List<PPCS_APIs.Session> sessions = new ArrayList<>();
    private final H264Frames h264 = new H264Frames(WIDTH, HEIGHT);

    private StandInCamera(String did, String password) {
        this.did = did;
        this.password = password;
        wifi.add(ap("HomeNet", 1, 8, 90, 1));
        wifi.add(ap("Guest", 1, 1, 40, 0));
        Calendar c = Calendar.getInstance();
        int[][] today = {{8, 0, 0, 60, 1}, {12, 30, 0, 120, 0}, {18, 45, 30, 30, 1}};
        for (int[] r : today) {
            c.set(Calendar.HOUR_OF_DAY, r[0]);
            c.set(Calendar.MINUTE, r[1]);
            c.set(Calendar.SECOND, r[2]);
            addRecording(c.getTimeInMillis(), r[3], r[4]);
        }
    }

    /** Registers (or replaces) a stand-in camera that PPCS_ConnectByServer will reach. */
    public static StandInCamera register(String did, String password) {
        StandInCamera c = new StandInCamera(did, password);
        cameras.put(did, c);
        return c;
    }

    /** A new camera with the default password "123". */
    public static StandInCamera register(String did) {
        return register(did, "123");
    }

    public static StandInCamera find(String did) {
        return did == null ? null : cameras.get(did);
    }

    public static List<StandInCamera> all() {
        return new ArrayList<>(cameras.values());
    }

    public static void clear() {
        cameras.clear();
    }

    /**
     * After Wi-Fi set-up (QR code or sound wave) the camera joins the network and tells the phone
     * its did: a datagram to UDP port 8899, "iotcare_lan", a separator byte, the did, a separator
     * byte, "iotcare_lan" (the layout the set-up screens parse). The phone is this machine.
     */
    public void announce() throws IOException {
        byte[] flag = "iotcare_lan".getBytes(StandardCharsets.US_ASCII);
        byte[] id = did.getBytes(StandardCharsets.US_ASCII);
        byte[] b = ByteBuffer.allocate(flag.length * 2 + id.length + 2).put(flag).put((byte) 0).put(id).put((byte) 0).put(flag).array();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), 8899));
        }
    }

    /** Adds a recording starting at startMillis (local time); event 1 alarm, 0 schedule. */
    public synchronized void addRecording(long startMillis, int durationSec, int event) {
        byte[] b = new byte[SAvEvent.getTotalSize()];
        SAvEvent e = new SAvEvent(b);
        e.utctime = STimeDay.of(startMillis);
        e.duration = durationSec;
        e.event = (byte) event;
        recordings.add(e);
    }

    /** A motion alarm to every logged-in session: a notify record (type 65534), event type 0 at byte 16. */
    public synchronized void alarm() {
        for (PPCS_APIs.Session s : sessions) {
            if (s.loggedIn) {
                reply(s, 65534, new byte[24]);
            }
        }
    }

    private static SWifiAp ap(String ssid, int mode, int enctype, int signal, int status) {
        SWifiAp a = new SWifiAp(new byte[SWifiAp.getTotalSize()]);
        a.ssid = AVIOCTRLDEFs.field(ssid.getBytes(StandardCharsets.UTF_8), 32);
        a.mode = (byte) mode;
        a.enctype = (byte) enctype;
        a.signal = (byte) signal;
        a.status = (byte) status;
        return a;
    }

    synchronized void closed(PPCS_APIs.Session s) {
        sessions.remove(s);
    }

    private synchronized int loggedIn() {
        int n = 0;
        for (PPCS_APIs.Session s : sessions) {
            if (s.loggedIn) {
                n++;
            }
        }
        return n;
    }

    void receive(PPCS_APIs.Session s, int channel, byte[] buf, int len) {
        if (channel == 1) {
            talkBytes += Math.max(0, len - 16);
            return;
        }
        if (channel != 0 || len < 24) {
            return;
        }
        ByteBuffer bb = ByteBuffer.wrap(buf, 0, len).order(ByteOrder.LITTLE_ENDIAN);
        if (bb.getInt() != MAGIC) {
            return;
        }
        int size = bb.getInt();
        int cmd = bb.getInt();
        byte[] payload = new byte[Math.max(0, Math.min(size, len - 24))];
        System.arraycopy(buf, 24, payload, 0, payload.length);
        synchronized (this) {
            received.add(cmd);
            if (!sessions.contains(s)) {
                sessions.add(s);
            }
            if (cmd == 16) {
                login(s, payload);
            } else if (s.loggedIn) {
                handle(s, cmd, ByteBuffer.wrap(Arrays.copyOf(payload, Math.max(payload.length, 300))).order(ByteOrder.LITTLE_ENDIAN));
            }
        }
    }

    /** Reply: the 24-byte head P2pStreamSession reads (magic, length, type, 3 zero ints), then the body. */
    private void reply(PPCS_APIs.Session s, int type, byte[] body) {
        ByteBuffer bb = ByteBuffer.allocate(24 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(MAGIC).putInt(body.length).putInt(type).putInt(0).putInt(0).putInt(0).put(body);
        s.send(0, bb.array());
    }

    private int result(int cmd) {
        return refuse.contains(cmd) ? 1 : 0;
    }

    /** Command 16, IoCtrl.CryptoHelper's payload: password (64 bytes), flag, user id. */
    private void login(PPCS_APIs.Session s, byte[] payload) {
        String given = IoCtrl.bytesToString(Arrays.copyOf(payload, 64));
        int result;
        if (!given.equals(password)) {
            result = 1;
        } else if (!s.loggedIn && loggedIn() >= maxSessions) {
            result = 3;
        } else {
            result = 0;
            s.loggedIn = true;
        }
        ByteBuffer r = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(result);
        if (result == 0) {
            r.put(8, (byte) features).put(11, (byte) (monthQuery ? 1 : 0));
        }
        reply(s, 16, r.array());
    }

    private void handle(PPCS_APIs.Session s, int cmd, ByteBuffer p) {
        switch (cmd) {
            case 1: // live start (IoCtrl.LiveStartReq): quality, stream type, mode -> 2 {0, width, height}
                liveQuality = p.getInt(0);
                reply(s, 2, ints(0, WIDTH, HEIGHT, 0));
                sendLive(s);
                break;
            case 3: // live stop
                if (s.live != null) s.live.stopped = true;
                break;
            case 4: // listen on: a few G.711 A-law frames on the live channel
                sendAudio(s);
                break;
            case 6: // talk on -> 6 {0}, negative if refused
                reply(s, 6, ints(-result(cmd)));
                break;
            case 784: // record mode (SetRecordReq): channel, mode
                if (result(cmd) == 0) recordMode = p.getInt(4);
                reply(s, 785, ints(result(cmd)));
                break;
            case 786:
                reply(s, 787, ints(p.getInt(0), recordMode));
                break;
            case 792: // events between two STimeDay
                listEvents(s, p);
                break;
            case 794: // playback control
                playback(s, p);
                break;
            case 804: // motion detection: enable (bit 0; bit 1 is set by apps that know plan recording), sensitivity
                if (result(cmd) == 0) {
                    motionEnable = p.getInt(0) & 1;
                    motionSensitivity = p.getInt(4);
                }
                reply(s, 805, ints(result(cmd)));
                break;
            case 806:
                reply(s, 807, ints(motionEnable, motionSensitivity));
                break;
            case 810: // audio format: channel, codec (AVStreamIO_Proto.CODECID_A_G711_A), sample rate
                reply(s, 811, ints(0, AVStreamIO_Proto.CODECID_A_G711_A, 8000));
                break;
            case 816:
                deviceInfo(s);
                break;
            case 818: { // password: old, new (32 bytes each)
                String old = IoCtrl.bytesToString(slice(p, 0, 32));
                int r = old.equals(password) ? result(cmd) : 1;
                if (r == 0) password = IoCtrl.bytesToString(slice(p, 32, 32));
                reply(s, 819, ints(r));
                break;
            }
            case 832: { // Wi-Fi list: count, SWifiAp entries
                ByteBuffer r = ByteBuffer.allocate(4 + wifi.size() * SWifiAp.getTotalSize()).order(ByteOrder.LITTLE_ENDIAN);
                r.putInt(wifi.size());
                for (SWifiAp a : wifi) r.put(a.toByteArray());
                reply(s, 833, r.array());
                break;
            }
            case 834: { // join Wi-Fi: ssid, password, mode, enctype
                byte[] ssid = slice(p, 0, 32);
                if (result(cmd) == 0) {
                    wifiPassword = IoCtrl.bytesToString(slice(p, 32, 32));
                    for (SWifiAp a : wifi) a.status = (byte) (Arrays.equals(a.ssid, ssid) ? 1 : 0);
                }
                reply(s, 835, ints(result(cmd)));
                if (result(cmd) == 0) {
                    // it leaves the network it was on (its own hotspot) and comes back on the new one
                    for (PPCS_APIs.Session open : new ArrayList<>(sessions)) open.close();
                }
                break;
            }
            case 880: // flip: channel, mode byte -> {channel, result byte}
                if (result(cmd) == 0) videoMode = p.get(4);
                reply(s, 881, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(p.getInt(0)).put((byte) result(cmd)).array());
                break;
            case 882:
                reply(s, 883, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(p.getInt(0)).put((byte) videoMode).array());
                break;
            case 0x0380: // format the SD card -> {storage, result byte}
                if (result(cmd) == 0) recordings.clear();
                reply(s, 0x0381, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(p.getInt(0)).put((byte) result(cmd)).array());
                break;
            case 1027: // guard on/off -> result byte
                if (result(cmd) == 0) guard = p.getInt(0);
                reply(s, 1028, new byte[]{(byte) result(cmd), 0, 0, 0});
                break;
            case 1105:
                reply(s, 1106, nameReply(0));
                break;
            case 1107:
                if (result(cmd) == 0) name = IoCtrl.bytesToString(slice(p, 0, 24));
                reply(s, 1108, nameReply(result(cmd)));
                break;
            case 1139: // time zone (SMsgAVIoctrlTimeZoneExt): stored and echoed
                if (result(cmd) == 0) timeZone = slice(p, 0, 276);
                reply(s, 1140, timeZone);
                break;
            case 1287: // days of a month with recordings: type, year, month, channel
                monthFlags(s, p.getInt(4), p.getInt(8));
                break;
            case 0x8114: // 0 reboot, 1 factory reset
                if (result(cmd) == 0 && p.getInt(0) == 1) factoryReset();
                reply(s, 0x8115, ints(result(cmd)));
                break;
            case 33046: // firmware upgrade
                reply(s, 33047, ints(result(cmd)));
                break;
            case 33048:
                reply(s, 33049, ints(micVolume, speakerVolume));
                break;
            case 33050:
                if (result(cmd) == 0) {
                    micVolume = p.getInt(0);
                    speakerVolume = p.getInt(4);
                }
                reply(s, 33051, ints(result(cmd)));
                break;
            case 33124: // light mode 1 ray, 2 colour, 3 auto
                reply(s, 33125, ints(lightMode));
                break;
            case 33126:
                if (result(cmd) == 0) lightMode = p.getInt(0);
                reply(s, 33127, ints(result(cmd)));
                break;
            case 33128: // network: channel, type byte (1 cable, 2 Wi-Fi, 3 4G)
                reply(s, 33129, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(p.getInt(0)).put((byte) networkType).array());
                break;
            case 33138: { // schedules: count, stTimerPlan records
                ByteBuffer r = ByteBuffer.allocate(4 + plans.size() * stTimerPlan.getTotalSize()).order(ByteOrder.LITTLE_ENDIAN);
                r.putInt(plans.size());
                for (stTimerPlan t : plans) r.put(t.toByteArray());
                reply(s, 33139, r.array());
                break;
            }
            case 33140: // add (new index) or edit a schedule: index, times
                reply(s, 33141, ints(savePlan(cmd, p)));
                break;
            case 33142:
                reply(s, 33143, ints(deletePlan(cmd, p.getInt(0))));
                break;
            case 33144: // cloud status
                reply(s, 33145, ints(0, cloudSwitch));
                break;
            case 0x817A: // motion tracking
                reply(s, 0x817B, ints(flowMotion));
                break;
            case 0x817C:
                if (result(cmd) == 0) flowMotion = p.getInt(0);
                reply(s, 0x817D, ints(result(cmd)));
                break;
            case 39187: // LAN address text at 4..19
                reply(s, 39188, ByteBuffer.allocate(20).putInt(0).put(AVIOCTRLDEFs.field(ip.getBytes(), 16)).array());
                break;
            case 39203:
                if (result(cmd) == 0) cloudSwitch = p.getInt(0);
                reply(s, 39204, ints(result(cmd)));
                break;
            case 39205:
                reply(s, 39206, ints(saveLight(cmd, slice(p, 0, IoCtrl.LightSaveCmd.SIZE))));
                break;
            case 39207: { // light timers: result, count, records
                ByteBuffer r = ByteBuffer.allocate(8 + lights.size() * IoCtrl.LightSaveCmd.SIZE).order(ByteOrder.LITTLE_ENDIAN);
                r.putInt(0).putInt(lights.size());
                for (byte[] l : lights.values()) r.put(l);
                reply(s, 39208, r.array());
                break;
            }
            case 39209: // camera light (IoCtrl.LedCmd): channel, query, on -> 39216 {result, state}
                if (p.get(4) == 0 && result(cmd) == 0) ledOn = p.get(5) != 0;
                reply(s, 39216, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(result(cmd)).put((byte) (ledOn ? 1 : 0)).array());
                break;
            case 4097: // PTZ (SMsgAVIoctrlPtzCmd): direction first
                lastPtz = p.get(0);
                break;
        }
    }

    private void deviceInfo(PPCS_APIs.Session s) {
        ByteBuffer r = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
        r.put(AVIOCTRLDEFs.field(model.getBytes(), 16)).put(AVIOCTRLDEFs.field(vendor.getBytes(), 16));
        r.putInt(build).putInt(0).putInt(sdTotalMb).putInt(sdFreeMb);
        r.putShort((short) chip).putShort((short) mainVersion).putShort((short) subVersion);
        reply(s, 817, r.array());
    }

    private byte[] nameReply(int result) {
        byte[] r = new byte[28];
        r[0] = (byte) result;
        System.arraycopy(AVIOCTRLDEFs.field(name.getBytes(StandardCharsets.UTF_8), 24), 0, r, 1, 24);
        return r;
    }

    /** 793: channel, total, count, index byte, end flag byte, 2 reserved, then SAvEvent records. */
    private void listEvents(PPCS_APIs.Session s, ByteBuffer p) {
        long from = new STimeDay(slice(p, 4, 8)).getTimeInMillis();
        long to = new STimeDay(slice(p, 12, 8)).getTimeInMillis();
        List<SAvEvent> found = new ArrayList<>();
        for (SAvEvent e : recordings) {
            long t = new STimeDay(e.utctime).getTimeInMillis();
            if (t >= from && t <= to) found.add(e);
        }
        ByteBuffer r = ByteBuffer.allocate(16 + found.size() * SAvEvent.getTotalSize()).order(ByteOrder.LITTLE_ENDIAN);
        r.putInt(p.getInt(0)).putInt(found.size()).putInt(found.size()).put((byte) 0).put((byte) 1).putShort((short) 0);
        for (SAvEvent e : found) r.put(e.toByteArray());
        reply(s, 793, r.array());
    }

    /** 1288: a 4-byte head, then one byte per day of the month, 1 where a recording starts. */
    private void monthFlags(PPCS_APIs.Session s, int year, int month) {
        byte[] r = new byte[4 + 31];
        for (SAvEvent e : recordings) {
            STimeDay t = new STimeDay(e.utctime);
            if (t.year == year && t.month == month) r[3 + t.day] = 1;
        }
        reply(s, 1288, r);
    }

    private int savePlan(int cmd, ByteBuffer p) {
        int index = p.getInt(0);
        if (index <= 0 || result(cmd) != 0) return 1;
        stTimerPlan t = new stTimerPlan(new byte[stTimerPlan.getTotalSize()]);
        t.index = index;
        t.starthour = (byte) p.getInt(4);
        t.startminute = (byte) p.getInt(8);
        t.endhour = (byte) p.getInt(12);
        t.endminute = (byte) p.getInt(16);
        deletePlan(cmd, index);
        plans.add(t);
        return 0;
    }

    private int deletePlan(int cmd, int index) {
        for (stTimerPlan t : plans) {
            if (t.index == index && result(cmd) == 0) {
                plans.remove(t);
                return 0;
            }
        }
        return 1;
    }

    /** A LightSaveCmd record: channel, action 0 edit, 1 add (at most 8), 2 delete. */
    private int saveLight(int cmd, byte[] light) {
        int channel = light[0], action = light[1];
        boolean known = lights.containsKey(channel);
        if (result(cmd) != 0 || (action == 1 ? known || lights.size() >= 8 : !known)) return 1;
        if (action == 2) {
            lights.remove(channel);
        } else {
            light[1] = 0;
            lights.put(channel, light);
        }
        return 0;
    }

    private void factoryReset() {
        password = "123";
        name = "IPCAM";
        motionEnable = 1;
        motionSensitivity = 50;
        videoMode = 0;
        plans.clear();
        lights.clear();
    }

    /** Live video on channel 2 until stream stop (command 3) or the session closes. */
    private void sendLive(PPCS_APIs.Session s) {
        if (s.live != null) s.live.stopped = true;
        s.live = new Live(s);
        s.live.start();
    }

    /** Ten frames a second, each after a 32-byte head: an I-frame (the first one START) every tenth, P-frames between. */
    class Live extends Thread {
        final PPCS_APIs.Session s;
        volatile boolean stopped;

        Live(PPCS_APIs.Session s) {
            this.s = s;
            setDaemon(true);
        }

        @Override
        public void run() {
            for (int i = 0; !stopped && !s.closed; i++) {
                byte[] frame = i % 10 == 0 ? h264.iFrame(i) : h264.pFrame(i);
                AVStreamIOHead h = new AVStreamIOHead();
                h.u32AVFrameFlag = i == 0 ? AVStreamIOHead.HI_P2P_START_FRAME_FLAG : AVStreamIOHead.HI_P2P_VIDEO_FRAME_FLAG;
                h.u32AVFrameLen = frame.length;
                h.u32VideoFrameCount = i + 1;
                h.u32AVFramePTS = i * 100;
                h.u32VFrameType = i % 10 == 0 ? 1 : 0;
                h.onlineNum = loggedIn();
                s.send(2, concat(h.toBytes(32), frame));
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Three 40 ms frames of a 500 Hz tone, G.711 A-law at 8 kHz, on channel 2. */
    private void sendAudio(PPCS_APIs.Session s) {
        for (int f = 0; f < 3; f++) {
            byte[] a = new byte[320];
            for (int i = 0; i < a.length; i++) {
                a[i] = alaw((int) (8000 * Math.sin(2 * Math.PI * 500 * (f * 320 + i) / 8000.0)));
            }
            AVStreamIOHead h = new AVStreamIOHead();
            h.u32AVFrameFlag = AVStreamIOHead.HI_P2P_AUDIO_FRAME_FLAG;
            h.u32AVFrameLen = a.length;
            s.send(2, concat(h.toBytes(32), a));
        }
    }

    static byte alaw(int pcm) {
        int mask = pcm >= 0 ? 0xD5 : 0x55;
        int v = Math.min(pcm >= 0 ? pcm : -pcm - 1, 32767) >> 3;
        int seg = 0;
        while (seg < 8 && v > (0x20 << seg) - 1) seg++;
        int a = seg >= 8 ? 0x7F : (seg << 4) | (seg < 2 ? v >> 1 : v >> seg) & 0xF;
        return (byte) (a ^ mask);
    }

    /** 794 (channel, command, parameter, STimeDay, type): 16 start, 0 pause/resume, 1 stop, 6 seek. */
    private void playback(PPCS_APIs.Session s, ByteBuffer p) {
        int command = p.getInt(4);
        byte[] time = slice(p, 12, 8);
        SAvEvent found = null;
        for (SAvEvent e : recordings) {
            if (Arrays.equals(e.utctime, time)) found = e;
        }
        Playback old = s.playback;
        switch (command) {
            case 16:
                if (old != null) old.end();
                ByteBuffer r = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(16).putInt(found == null ? -1 : 0);
                r.order(ByteOrder.BIG_ENDIAN).putInt(found == null ? 0 : found.duration);
                reply(s, 795, r.array());
                if (found != null) {
                    playing = found;
                    s.playback = new Playback(s, Math.min(found.duration, 10));
                    s.playback.start();
                }
                break;
            case 0:
                if (old != null) old.paused = !old.paused;
                reply(s, 795, ints(0, 0));
                break;
            case 1:
                if (old != null) old.end();
                s.playback = null;
                reply(s, 795, ints(1, 0));
                break;
            case 6:
                playSeek = p.getInt(8);
                if (old != null) old.frame = Math.max(1, Math.min(old.frames, p.getInt(8)));
                reply(s, 795, ints(6, 0));
                break;
        }
    }

    /** Sends a recording on channel 3 (16-byte heads), one frame (a second of it) every 300 ms, then END and 795 {7}. */
    class Playback extends Thread {
        final PPCS_APIs.Session s;
        final int frames;
        volatile int frame;
        volatile boolean paused, stopped;

        Playback(PPCS_APIs.Session s, int frames) {
            this.s = s;
            this.frames = frames;
            setDaemon(true);
        }

        void end() {
            stopped = true;
        }

        @Override
        public void run() {
            while (!stopped && !s.closed && frame <= frames) {
                if (!paused) {
                    byte[] data = frame == 0 ? h264.iFrame(frame) : frame < frames ? h264.pFrame(frame) : new byte[4];
                    AVStreamIOHead h = new AVStreamIOHead();
                    h.u32AVFrameFlag = frame == 0 ? AVStreamIOHead.HI_P2P_START_FRAME_FLAG
                            : frame < frames ? AVStreamIOHead.HI_P2P_VIDEO_FRAME_FLAG : AVStreamIOHead.HI_P2P_END_FRAME_FLAG;
                    h.u32AVFrameLen = data.length;
                    h.u32VideoFrameCount = frame + 1;
                    h.u32AVFramePTS = frame * 1000;
                    s.send(3, concat(h.toBytes(16), data));
                    frame++;
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (!stopped && !s.closed) {
                synchronized (StandInCamera.this) {
                    reply(s, 795, ints(7, 0));
                }
            }
        }
    }

    static byte[] ints(int... v) {
        return AVIOCTRLDEFs.ints(v);
    }

    private static byte[] slice(ByteBuffer p, int off, int len) {
        byte[] b = new byte[len];
        System.arraycopy(p.array(), off, b, 0, len);
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
