/*
 * Drives IpCamManager against StandInCamera under Robolectric. The test registers itself as the
 * manager's IpCamInterFace and records every connect and command-in callback in lists, which await
 * then polls. Each test registers a camera, connects and checks one area: login replies and a PTZ
 * move, live and playback frames, or a failed connection. tearDown releases all sessions and the
 * SDK so the next test starts clean.
 */
package com.ixrelor.ipcam.lib.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.misavan.own.box.ByteUtil;
import com.misavan.own.box.IoCtrl;
import com.p2p.pppp_api.StandInCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** IpCamManager and P2pStreamSession, unchanged, against the stand-in camera through PPCS_APIs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IpCamManagerLoginTest implements IpCamInterFace {
    private static final String DID = "EYES-000202-ABCDE";
    private final List<P2p_Action_Response> connects = new ArrayList<>();
    private final List<P2p_Action_Response> cmds = new ArrayList<>();
    private IpCamManager manager;

    @Before
    public void setUp() {
        StandInCamera.clear();
        // getInstance returns one shared manager, so setUp rebinds its context and callback before
        // every test.
        manager = IpCamManager.getInstance();
        manager.setContext(RuntimeEnvironment.getApplication());
        manager.setIpCamInterFace(this);
    }

    @After
    public void tearDown() {
        manager.unInitAll();
        manager.unInitsdk();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks queued on the main looper, so callbacks posted there reach the lists.
            // The 10 ms sleep lets background threads move on, and a condition still false after 8
            // s fails the test.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private int login(String pw) throws InterruptedException {
        int before = cmds.size();
        // Login is command 16 with the encrypted password. The result is the first int of the
        // reply: 0 accepted, 1 wrong password, 3 too many connections.
        manager.sendCmd(new CMD_Head(DID, 0, 16, IoCtrl.CryptoHelper.encrypt(pw.getBytes(), (byte) 63, 7)));
        await(() -> cmds.size() > before);
        // The reply is read at the old list size, which is the first command-in callback after the
        // send.
        P2p_Action_Response r = cmds.get(before);
        assertEquals(DID, r.did);
        assertEquals(16, r.ret_CmdIn.ioCtrlType[0]);
        return ByteUtil.readInt(r.ret_CmdIn.data, 0);
    }

    @Test
    public void loginRepliesOkWrongPasswordAndTooManyConnections() throws Exception {
        StandInCamera cam = StandInCamera.register(DID, "pass1");
        // Only one session is allowed, so a login is refused while another client holds it.
        cam.maxSessions = 1;
        cam.features = 0x49;
        manager.initP2PApi(DID);
        manager.connect(DID, "pass1");
        await(() -> connects.stream().anyMatch(r -> r.ret_Connect == IpCamManager.DEV_CONNECTED));

        CameraWire other = new CameraWire(DID);
        // The wire logs in first and takes the single session, so the manager's login then gets 3.
        assertEquals(0, ByteUtil.readInt(other.send(16, IoCtrl.LoginReq.build("pass1".getBytes(), 1)).reply(16), 0));
        assertEquals(3, login("pass1"));
        other.close();

        // Once the wire closes, a wrong password gives 1 and the right one gives 0. The features
        // byte 0x49 then appears at offset 8.
        assertEquals(1, login("pass2"));
        assertEquals(0, login("pass1"));
        byte[] ok = cmds.get(cmds.size() - 1).ret_CmdIn.data;
        assertEquals(0x49, ok[8]);
        assertEquals(1, ok[11]);

        manager.controlPTZ(DID, 6);
        // PTZ direction 6 must reach the camera.
        await(() -> cam.lastPtz == 6);
    }

    @Test
    public void liveAndPlaybackFramesReachTheViewAndPlaybackEnds() throws Exception {
        StandInCamera cam = StandInCamera.register(DID);
        Base_P2P_Api api = manager.initP2PApi(DID);
        manager.connect(DID, "123");
        await(() -> connects.stream().anyMatch(r -> r.ret_Connect == IpCamManager.DEV_CONNECTED));
        assertEquals(0, login("123"));
        List<byte[]> frames = new ArrayList<>();
        api.setFrameChangeInterface(new FrameChangeInterface() {
            public boolean onFrameChange(Base_P2P_Api a, int width, int height) {
                return true;
            }

            public void sendRawBuf(Base_P2P_Api a, app.camera.p2p.LockedFrame f) {
                // Each frame is copied up to its length, so every stored frame keeps its own
                // bytes.
                frames.add(java.util.Arrays.copyOf(f.data, f.length));
            }

            public void refreshDid(String did) {
            }
        });
        manager.useHardWayDecode(DID, 1);

        int before = cmds.size();
        // Live start is command 1, and its reply type is 2. The camera's live quality must become
        // the first build argument, 2.
        manager.sendCmd(new CMD_Head(DID, 0, 1, IoCtrl.LiveStartReq.build(2, 1, 0)));
        await(() -> cmds.size() > before);
        assertEquals(2, cmds.get(before).ret_CmdIn.ioCtrlType[0]);
        manager.readVideo(DID, true, (byte) 0, (byte) 0);
        await(() -> frames.size() >= 5);
        // In the first frame, the low five bits of byte 4 must be 7.
        assertEquals(7, frames.get(0)[4] & 0x1F);
        assertEquals(2, cam.liveQuality);
        manager.readVideo(DID, false, (byte) 0, (byte) 0);

        boolean[] ended = {false};
        manager.setPlayRecodeInterface(DID, () -> ended[0] = true);
        com.tutk.IOTC.AVIOCTRLDEFs.SAvEvent rec = cam.recordings.get(0);
        // The playback request is the ints 0, 16 and 0, then the recording's time bytes. The
        // 24-byte buffer only fits if those bytes number at most 12.
        java.nio.ByteBuffer play = java.nio.ByteBuffer.allocate(24).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        play.putInt(0).putInt(16).putInt(0).put(rec.utctime);
        frames.clear();
        manager.sendCmd(new CMD_Head(DID, 0, 794, play.array()));
        manager.readPlaybackVideo(DID, true, 0);
        // Playback is done when the end callback has fired and a reply of type 795 with first int
        // 7 has arrived.
        await(() -> ended[0] && cmds.stream().anyMatch(r -> r.ret_CmdIn.ioCtrlType[0] == 795 && ByteUtil.readInt(r.ret_CmdIn.data, 0) == 7));
        assertTrue(frames.size() >= 2);
        assertEquals(7, frames.get(0)[4] & 0x1F);
    }

    @Test
    public void unknownCameraNeverConnects() throws Exception {
        // No camera is registered under this DID, so the manager reports connecting and then
        // disconnect.
        manager.initP2PApi("MATE-000303-ABCDE");
        manager.connect("MATE-000303-ABCDE", "123");
        await(() -> connects.size() >= 2);
        assertEquals(IpCamManager.DEV_CONNECTING, connects.get(0).ret_Connect);
        assertEquals(IpCamManager.DEV_DISCONNECT, connects.get(1).ret_Connect);
    }

    @Override
    public void onLanSearch(ArrayList<LanSearchData> lanSearchData) {
    }

    @Override
    public void onConnect(P2p_Action_Response response) {
        connects.add(response);
    }

    @Override
    public void onCmdIn(P2p_Action_Response response) {
        cmds.add(response);
    }

    @Override
    public void onCmdOut(P2p_Action_Response response) {
    }

    @Override
    public void onVideo(P2p_Action_Response response) {
    }
}
