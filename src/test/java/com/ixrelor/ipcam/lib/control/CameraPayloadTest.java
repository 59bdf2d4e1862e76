/*
 * Checks the byte layouts shared by the camera code and StandInCamera: the little-endian readers,
 * the login payload, the PTZ payload, time and event records, and the month and day recording
 * queries. Tests that need a live exchange register a camera under DID and talk to it through
 * CameraWire. Each exchange sends a command number and reads a reply of an expected type. setUp
 * clears registered cameras so each test starts with none.
 */
package com.ixrelor.ipcam.lib.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.ixrelor.ipcam.lib.util.req.SMsgAVIoctrlPtzCmd;
import com.misavan.own.box.ByteUtil;
import com.misavan.own.box.IoCtrl;
import com.p2p.pppp_api.StandInCamera;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.AVIOCTRLDEFs.SAvEvent;
import com.tutk.IOTC.AVIOCTRLDEFs.STimeDay;

import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;

/** The byte layouts the camera layer and the camera agree on. */
public class CameraPayloadTest {
    private static final String DID = "MATE-000101-ABCDE";

    @Before
    public void setUp() {
        StandInCamera.clear();
    }

    @Test
    public void littleEndianReaders() {
        byte[] b = {0x78, 0x56, 0x34, 0x12, (byte) 0xFE, (byte) 0xFF};
        // The bytes 78 56 34 12 read little-endian give 0x12345678. readIntBig reads the same
        // bytes as 0x78563412.
        assertEquals(0x12345678, ByteUtil.readInt(b, 0));
        // a 2-byte field read as an int (SystemInfoActivity's version words): missing bytes are 0
        assertEquals(0xFFFE, ByteUtil.bytesToIntAt(new byte[]{(byte) 0xFE, (byte) 0xFF}, 0));
        // FE FF at offset 4 is 0xFFFE, which is -2 as a signed short.
        assertEquals(-2, ByteUtil.readShort(b, 4));
        assertEquals(0x78563412, ByteUtil.readIntBig(b, 0));
        // A null reply reads as -1. For this array the expected value equals the first byte, 0x78.
        assertEquals(-1, ByteUtil.readResult(null));
        assertEquals(0x78, ByteUtil.readResult(b));
    }

    @Test
    public void loginPayloadReachesTheCameraAsBuilt() {
        // The password fills the first 64 bytes. The second argument sits at offset 64, and the
        // third is a little-endian int at offset 68.
        byte[] p = IoCtrl.CryptoHelper.encrypt("secret".getBytes(), (byte) 0x3F, 4242);
        assertEquals("secret", IoCtrl.bytesToString(java.util.Arrays.copyOf(p, 64)));
        assertEquals(0x3F, p[64]);
        assertEquals(4242, ByteUtil.readInt(p, 68));

        StandInCamera cam = StandInCamera.register(DID, "secret");
        cam.features = 0x25;
        CameraWire w = new CameraWire(DID);
        // a prefix or an extension of the password is not the password
        assertNotEquals(0, ByteUtil.readInt(w.send(16, IoCtrl.LoginReq.build("secre".getBytes(), 1)).reply(16), 0));
        assertNotEquals(0, ByteUtil.readInt(w.send(16, IoCtrl.LoginReq.build("secret1".getBytes(), 1)).reply(16), 0));
        // The right password gives 0 in the first int. Byte 8 echoes the camera's features value,
        // and byte 11 is 1.
        byte[] ok = w.send(16, p).reply(16);
        assertEquals(0, ByteUtil.readInt(ok, 0));
        assertEquals(0x25, ok[8]);
        assertEquals(1, ok[11]);
        w.close();
    }

    @Test
    public void ptzPayloadStartsWithTheDirection() {
        // The first two arguments become the first two payload bytes.
        byte[] p = SMsgAVIoctrlPtzCmd.parseContent((byte) 6, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        assertEquals(6, p[0]);
        assertEquals(8, p[1]);
    }

    @Test
    public void timeDayAndEventRoundTrip() {
        Calendar c = Calendar.getInstance();
        // A leap day two seconds before midnight checks that no field rolls over.
        // Calendar.FEBRUARY is 1 but month reads 2, so months are stored counting from 1.
        c.set(2024, Calendar.FEBRUARY, 29, 23, 59, 58);
        // Zeroed milliseconds let the round trip through getTimeInMillis match exactly.
        c.set(Calendar.MILLISECOND, 0);
        STimeDay t = new STimeDay(STimeDay.of(c.getTimeInMillis()));
        assertEquals(2024, t.year);
        assertEquals(2, t.month);
        assertEquals(29, t.day);
        assertEquals(23, t.hour);
        assertEquals(59, t.minute);
        assertEquals(58, t.second);
        assertEquals(c.getTimeInMillis(), t.getTimeInMillis());
        assertArrayEquals(STimeDay.of(c.getTimeInMillis()), t.toByteArray());

        // A zeroed buffer of the record's full size gives a blank event to fill and serialise.
        SAvEvent e = new SAvEvent(new byte[SAvEvent.getTotalSize()]);
        e.event = 1;
        e.status = 2;
        e.duration = 615;
        e.utctime = t.toByteArray();
        SAvEvent back = new SAvEvent(e.toByteArray());
        assertEquals(1, back.event);
        assertEquals(2, back.status);
        assertEquals(615, back.duration);
        assertArrayEquals(e.utctime, back.utctime);
    }

    @Test
    public void dayEventsAndMonthFlagsAsTheScreensRead() {
        StandInCamera cam = StandInCamera.register(DID);
        cam.recordings.clear();
        Calendar c = Calendar.getInstance();
        c.set(2023, Calendar.MARCH, 5, 10, 0, 0);
        // Adds one recording of duration 90 and event 1 on 5 March, and one of duration 30 and
        // event 0 on 6 March.
        cam.addRecording(c.getTimeInMillis(), 90, 1);
        c.set(Calendar.DAY_OF_MONTH, 6);
        cam.addRecording(c.getTimeInMillis(), 30, 0);
        CameraWire w = new CameraWire(DID);
        // Logs in first so the camera accepts the queries that follow.
        w.send(16, IoCtrl.LoginReq.build("123".getBytes(), 0)).reply(16);

        // Command 1287 is answered with type 1288. After a 4-byte prefix, byte 4+d-1 flags day d,
        // so days 5 and 6 read 1 and day 7 reads 0.
        byte[] month = w.send(1287, IoCtrl.RecordQuery.buildMonth(1, 2023, 3, 0)).reply(1288);
        assertEquals(1, month[4 + 4]);
        assertEquals(1, month[4 + 5]);
        assertEquals(0, month[4 + 6]);

        c.set(2023, Calendar.MARCH, 5, 23, 59, 59);
        long end = c.getTimeInMillis();
        // The window runs from end minus 24 h plus 1 s up to end, which is 00:00:00 to 23:59:59 on
        // 5 March. Only the first recording falls inside it.
        byte[] list = w.send(792, AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseConent(0, end - 24 * 3600 * 1000L + 1000, end, (byte) 0, (byte) 0)).reply(793);
        assertEquals(1, ByteUtil.readInt(list, 8));
        assertEquals(1, list[13]);
        // Records follow a 16-byte prefix whose int at offset 8 is 1 here, matching the one
        // record.
        byte[] rec = java.util.Arrays.copyOfRange(list, 16, 16 + SAvEvent.getTotalSize());
        SAvEvent e = new SAvEvent(rec);
        STimeDay t = new STimeDay(e.utctime);
        assertEquals(5, t.day);
        assertEquals(10, t.hour);
        assertEquals(90, e.duration);
        assertEquals(1, e.event);
        w.close();
    }
}
