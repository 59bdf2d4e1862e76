// Stand-in for the PPCS P2P SDK's native library (no registry serves it): the PPCS_* calls the camera
// layer makes, reaching the in-process stand-in cameras of StandInCamera instead of the network.
// A session has a byte stream per channel in each direction: 0 commands, 1 talk audio, 2 live
// video, 3 playback, 4 record download.
package com.p2p.pppp_api;

import com.ixrelor.ipcam.lib.control.LanSearchData;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PPCS_APIs {
    public static final int ERROR_PPCS_SUCCESSFUL = 0;
    public static final int ERROR_PPCS_NOT_INITIALIZED = -1;
    public static final int ERROR_PPCS_TIME_OUT = -3;
    public static final int ERROR_PPCS_DEVICE_NOT_ONLINE = -6;
    public static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
    public static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;

    static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private static final AtomicInteger nextHandle = new AtomicInteger();
    private static volatile boolean initialized;

    /**
     * The init string is ignored in this stub, which only marks itself ready, whereas the PPCS
     * SDK's PPCS_Initialize reads that string to set up its connection to the SDK's servers.
     */
    public static int PPCS_Initialize(byte[] initKey) {
        initialized = true;
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_DeInitialize() {
        for (Integer h : sessions.keySet()) {
            PPCS_ForceClose(h);
        }
        initialized = false;
        return ERROR_PPCS_SUCCESSFUL;
    }

    /**
     * In this stub it does nothing and returns success, while PPCS_Connect_Break in the PPCS SDK
     * cuts short connection attempts that are still in progress; here a connect returns at once,
     * so there is nothing to cut short.
     */
    public static int PPCS_Connect_Break() {
        return ERROR_PPCS_SUCCESSFUL;
    }

    /** The stand-in cameras that answer a search on this LAN (online and onLan). */
    public static ArrayList<LanSearchData> PPCS_LanSearch(int timeoutMs) {
        // timeoutMs is ignored and the list comes back at once, whereas a LAN search in the PPCS
        // SDK waits up to that time for devices to reply.
        ArrayList<LanSearchData> found = new ArrayList<>();
        for (StandInCamera c : StandInCamera.all()) {
            if (c.online && c.onLan) {
                LanSearchData d = new LanSearchData();
                d.uuid = c.did;
                d.ip = c.ip;
                d.port = c.port;
                found.add(d);
            }
        }
        return found;
    }

    /** A handle (>= 0) for a known, online stand-in camera, else an error code. */
    public static int PPCS_ConnectByServer(String did, byte timeoutSec, int udpPort, String initString) {
        if (!initialized) {
            return ERROR_PPCS_NOT_INITIALIZED;
        }
        StandInCamera camera = StandInCamera.find(did);
        if (camera == null || !camera.online) {
            return ERROR_PPCS_DEVICE_NOT_ONLINE;
        }
        int handle = nextHandle.getAndIncrement();
        sessions.put(handle, new Session(camera));
        return handle;
    }

    public static int PPCS_ForceClose(int handle) {
        Session s = sessions.remove(handle);
        if (s == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        s.close();
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Check(int handle, st_PPCS_Session info) {
        Session s = sessions.get(handle);
        if (s == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        if (s.closed) {
            return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
        info.remoteIP = s.camera.ip;
        info.remotePort = s.camera.port;
        // The local address and mode are fixed values in this stub; the PPCS SDK reports the
        // session's actual local socket and how the connection is carried (peer to peer or through
        // a relay).
        info.myLocalIP = "127.0.0.1";
        info.myLocalPort = 32100 + handle;
        info.mode = 0;
        return ERROR_PPCS_SUCCESSFUL;
    }

    /** Reads exactly size[0] bytes of a channel; on time-out size[0] is 0. timeoutMs < 0 waits until data or close. */
    public static int PPCS_Read(int handle, byte channel, byte[] buf, int[] size, int timeoutMs) {
        Session s = sessions.get(handle);
        if (s == null) {
            size[0] = 0;
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        return s.toApp[channel].read(buf, size, timeoutMs);
    }

    public static int PPCS_Write(int handle, byte channel, byte[] buf, int len) {
        Session s = sessions.get(handle);
        if (s == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        if (s.closed) {
            return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
        s.camera.receive(s, channel, buf, len);
        return len;
    }

    /** One connection to a stand-in camera. */
    static class Session {
        final StandInCamera camera;
        final Pipe[] toApp = new Pipe[8];
        volatile boolean closed;
        boolean loggedIn;
        StandInCamera.Playback playback;
        StandInCamera.Live live;

        Session(StandInCamera camera) {
            this.camera = camera;
            for (int i = 0; i < toApp.length; i++) {
                toApp[i] = new Pipe();
            }
        }

        void send(int channel, byte[] data) {
            toApp[channel].write(data);
        }

        void close() {
            closed = true;
            for (Pipe p : toApp) {
                p.close();
            }
            camera.closed(this);
        }
    }

    /** A byte stream from the camera to the app. */
    static class Pipe {
        private byte[] buf = new byte[4096];
        private int start, end;
        private boolean closed;

        synchronized void write(byte[] data) {
            if (end + data.length > buf.length) {
                byte[] n = new byte[Math.max(buf.length, end - start + data.length) * 2];
                System.arraycopy(buf, start, n, 0, end - start);
                end -= start;
                start = 0;
                buf = n;
            }
            System.arraycopy(data, 0, buf, end, data.length);
            end += data.length;
            notifyAll();
        }

        synchronized int read(byte[] out, int[] size, int timeoutMs) {
            int want = size[0];
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (end - start < want && !closed) {
                long wait = timeoutMs < 0 ? 0 : deadline - System.currentTimeMillis();
                if (timeoutMs >= 0 && wait <= 0) {
                    size[0] = 0;
                    return ERROR_PPCS_TIME_OUT;
                }
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    size[0] = 0;
                    return ERROR_PPCS_TIME_OUT;
                }
            }
            if (end - start < want) {
                size[0] = 0;
                return ERROR_PPCS_SESSION_CLOSED_REMOTE;
            }
            System.arraycopy(buf, start, out, 0, want);
            start += want;
            return ERROR_PPCS_SUCCESSFUL;
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }
    }
}
