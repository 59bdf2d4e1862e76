/*
 * Connects the camera library to a StandInCamera and logs in before opening the time zone screen,
 * so the screen has a live device to talk to. A click on a row sends the zone. The test then waits
 * for that row to be marked selected and reads the bytes the camera kept. State is shared through
 * the IpCamManager singleton, the OWN camera list and the StandInCamera registry, which tearDown
 * resets.
 */
package com.misavan.hapseemate.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.misavan.hapseemate.R;
import com.misavan.own.app.OWN;
import com.misavan.own.box.ByteUtil;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.md.mate.CameraMate;
import com.p2p.pppp_api.StandInCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** G14: a picked time zone goes to the camera by cmd 1139, and the zone the camera answers is checked. */
@RunWith(RobolectricTestRunner.class)
public class TimeZoomSettingActivityTest {
    private static final String DID = "AIOT-000404-ABCDE";
    /**
     * A singleton, so its callbacks and connections carry over between tests unless tearDown
     * releases them.
     */
    private final IpCamManager manager = IpCamManager.getInstance();
    /**
     * Uses the same did and the password 123 that the connect and login below use.
     */
    private final CameraMate host = new CameraMate(1, "IPCAM", DID, "123", "03");

    @After
    public void tearDown() {
        // Connections are released before the SDK, and the host is removed so the next test's
        // camera list is as it was.
        manager.unInitAll();
        manager.unInitsdk();
        OWN.own().getCameras().remove(host);
        StandInCamera.clear();
    }

    /**
     * Like Launcher.waitFor, but with an 8 s limit and idle() instead of idleFor, so only
     * main-looper tasks already due run each round.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void pickedZoneIsSetOnTheCameraAndChecked() throws Exception {
        // Registered first, so a camera exists under DID when the connection below is made.
        StandInCamera camera = StandInCamera.register(DID);
        OWN.own().getCameras().add(host);
        // the camera is online and logged in, as HostSetting00Activity requires before opening the screen
        boolean[] loggedIn = {false};
        // Context and callbacks are set before initP2PApi and connect, so they are in place for
        // the first events.
        manager.setContext(RuntimeEnvironment.getApplication());
        manager.setIpCamInterFace(new IpCamInterFace() {
            public void onLanSearch(ArrayList<LanSearchData> list) {
            }

            public void onConnect(P2p_Action_Response r) {
                // On connection it sends command type 16 carrying the encrypted password 123; the
                // 63 and the 0 are passed to encrypt as they stand.
                if (r.ret_Connect == IpCamManager.DEV_CONNECTED) {
                    manager.sendCmd(new CMD_Head(DID, 0, 16, IoCtrl.CryptoHelper.encrypt("123".getBytes(), (byte) 63, 0)));
                }
            }

            public void onCmdIn(P2p_Action_Response r) {
                // Counts as logged in only when the answer is of type 16 and its first int is 0;
                // any other answer resets the flag to false.
                loggedIn[0] = r.ret_CmdIn.ioCtrlType[0] == 16 && ByteUtil.readInt(r.ret_CmdIn.data, 0) == 0;
            }

            public void onCmdOut(P2p_Action_Response r) {
            }

            public void onVideo(P2p_Action_Response r) {
            }
        });
        // Sets up the library for DID, then connects with the same password the login command
        // carries.
        manager.initP2PApi(DID);
        manager.connect(DID, "123");
        // Blocks until the login answer arrives, or fails after 8 s.
        await(() -> loggedIn[0]);
        // Set only after login, the state in which the settings screen is opened.
        host.online = 2;

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimeZoomSettingActivity.class)
                .putExtra("_did", DID).putExtra("dev_type", "03");
        // The did extra's name starts with an underscore; the type 03 matches the host created
        // above.
        TimeZoomSettingActivity page = Robolectric.buildActivity(TimeZoomSettingActivity.class, intent).setup().get();
        ListView list = page.findViewById(R.id.acTimeZoneList);
        int row = 14; // GMT+02:00
        assertEquals("GMT+02:00", ((Map<?, ?>) list.getAdapter().getItem(row)).get("timezoom"));
        // performItemClick needs the row's view, built here from the adapter; the row index is
        // passed both as position and as id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);

        // The row turns selected only after the camera answers, so the check waits rather than
        // reading at once.
        await(() -> "1".equals(((Map<?, ?>) list.getAdapter().getItem(row)).get("select")));
        // The int at offset 8 of what the camera kept must be 2, matching the +02:00 row.
        assertEquals(2, ByteUtil.readInt(camera.timeZone, 8));
        // Row 20 must still read "0", so the click didn't mark that row too.
        assertEquals("0", ((Map<?, ?>) list.getAdapter().getItem(20)).get("select"));
    }
}
