// Stand-in for the vendor SDK's IO-control definitions (no registry serves it): the request builders
// and reply structs the screens call. All fields are little-endian; the stand-in camera in
// com.p2p.pppp_api parses the requests and builds its replies with these same layouts.
package com.tutk.IOTC;

import com.p2p.pppp_api.AVStreamIO_Proto.Event;
import com.p2p.pppp_api.AVStreamIO_Proto.GetIPCWifiList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

public class AVIOCTRLDEFs {

    /** Little-endian ints, the layout of every request made only of ints. */
    public static byte[] ints(int... v) {
        ByteBuffer bb = ByteBuffer.allocate(Math.max(4, v.length * 4)).order(ByteOrder.LITTLE_ENDIAN);
        for (int i : v) {
            bb.putInt(i);
        }
        return bb.array();
    }

    /** A string or bytes copied into a zero-padded field of len bytes. */
    public static byte[] field(byte[] src, int len) {
        byte[] b = new byte[len];
        if (src != null) {
            System.arraycopy(src, 0, b, 0, Math.min(len, src.length));
        }
        return b;
    }

    // 816
    public static class SMsgAVIoctrlDeviceInfoReq {
        public static byte[] parseContent() {
            return ints(0);
        }
    }

    // 1105
    public static class SMsgAVIoctrlGetCameraNameReq {
        public static byte[] parseContent() {
            return ints(0);
        }
    }

    // 1107: the 24-byte name
    public static class SNeoCamRenameReq {
        public static byte[] parseContent(byte[] name) {
            return field(name, 24);
        }
    }

    // 810
    public static class SMsgAVIoctrlGetAudioOutFormatReq {
        public static byte[] parseContent() {
            return ints(0, 0);
        }
    }

    // 806
    public static class SMsgAVIoctrlGetMotionDetectReq {
        public static byte[] parseContent(int channel) {
            return ints(channel, 0);
        }
    }

    // 804: enable, sensitivity 0..100
    public static class SMsgAVIoctrlSetMotionDetectReq {
        public static byte[] parseContent(int enable, int sensitivity) {
            return ints(enable, sensitivity);
        }
    }

    // 882
    public static class SMsgAVIoctrlGetVideoModeReq {
        public static byte[] parseContent(int channel) {
            return ints(channel, 0);
        }
    }

    // 880: channel, mode byte (0 normal, 3 flip and mirror)
    public static class SMsgAVIoctrlSetVideoModeReq {
        public static byte[] parseContent(int channel, byte mode) {
            return ints(channel, mode & 0xFF);
        }
    }

    // 33048
    public static class SMsgAVIoctrlGetVolumeReq {
        public static byte[] parseContent() {
            return ints(0, 0);
        }
    }

    // 33050
    public static class SMsgAVIoctrlSetVolumeReq {
        public static byte[] parseContent(int mic, int speaker) {
            return ints(mic, speaker);
        }
    }

    // 818: old and new password, 32 bytes each
    public static class SMsgAVIoctrlSetPasswdReq {
        public static byte[] parseContent(String oldPassword, String newPassword) {
            ByteBuffer bb = ByteBuffer.allocate(64);
            bb.put(field(oldPassword.getBytes(), 32)).put(field(newPassword.getBytes(), 32));
            return bb.array();
        }
    }

    // 0x8114: 0 reboot, 1 factory reset
    public static class SMsgAVIoctrlSetResetReq {
        public static byte[] parseContent(int type) {
            return ints(type, 0);
        }
    }

    // 0x0380
    public static class SMsgAVIoctrlFormatExtStorageReq {
        public static byte[] parseContent(int storage) {
            return ints(storage, 0);
        }
    }

    // 33046
    public static class SMsgAVIoctrlUpgradeReq {
        public static byte[] parseContent(int type) {
            return ints(type, 0);
        }
    }

    // 1139, 276 bytes: size, time zone supported, GMT offset in hours, 256-byte time string, UTC seconds, DST
    public static class SMsgAVIoctrlTimeZoneExt {
        public static byte[] parseContent(int cbSize, int isSupportTimeZone, int gmtDiff, byte[] timeString, long utcSeconds, int dst) {
            ByteBuffer bb = ByteBuffer.allocate(276).order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(cbSize).putInt(isSupportTimeZone).putInt(gmtDiff).put(field(timeString, 256));
            bb.putInt((int) utcSeconds).putInt(dst);
            return bb.array();
        }
    }

    // 792: channel, start and end STimeDay, event type, status, 2 reserved
    public static class SMsgAVIoctrlListEventReq {
        public static byte[] parseConent(int channel, long startMillis, long endMillis, byte event, byte status) {
            ByteBuffer bb = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(channel).put(STimeDay.of(startMillis)).put(STimeDay.of(endMillis)).put(event).put(status);
            return bb.array();
        }
    }

    // 832
    public static class SMsgAVIoctrlListWifiApReq {
        public static byte[] parseContent() {
            return ints(0);
        }
    }

    // 834: 32-byte SSID, 32-byte password, mode, encryption type, 2 reserved
    public static class SMsgAVIoctrlSetWifiReq {
        public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype) {
            ByteBuffer bb = ByteBuffer.allocate(68);
            bb.put(field(ssid, 32)).put(field(password, 32)).put(mode).put(enctype);
            return bb.array();
        }
    }

    // 784: channel, mode, plan flag
    public static class SMsgAVIoctrlSetRecordReq {
        public static byte[] parseContent(int channel, int mode) {
            return ints(channel, mode, 0);
        }

        public static byte[] parseContent2(int channel, int mode, byte plan) {
            return ints(channel, mode, plan);
        }
    }

    // 786: channel, plan flag
    public static class SMsgAVIoctrlGetRecordReq {
        public static byte[] parseContent2(int channel, byte plan) {
            return ints(channel, plan);
        }
    }

    // 33138
    public static class SMsgIoctrlGetTimerPlanReq {
        public static byte[] createBuff(int channel) {
            return ints(channel, 0);
        }
    }

    // 33140 (index 0 adds, else edits) and 33142: index, start hour/minute, end hour/minute
    public static class SMsgIoctrlAddTimerPlanReq {
        public static byte[] createBuff(int index, int startHour, int startMinute, int endHour, int endMinute) {
            return ints(index, startHour, startMinute, endHour, endMinute);
        }
    }

    public static class SMsgIoctrlDelTimerPlanReq {
        public static byte[] createBuff(int index, int startHour, int startMinute, int endHour, int endMinute) {
            return ints(index, startHour, startMinute, endHour, endMinute);
        }
    }

    // 33144
    public static class SMsgIoctrlGetCloudStatusReq {
        public static byte[] createBuff(int channel, int type) {
            return ints(channel, type);
        }
    }

    // 0x817A
    public static class SMsgIoctrlGetFlowMotionStatusReq {
        public static byte[] createBuff(int channel) {
            return ints(channel, 0);
        }
    }

    // 0x817C
    public static class SMsgIoctrlSetFlowMotionStatusReq {
        public static byte[] createBuff(int open) {
            return ints(open, 0);
        }
    }

    // 33128
    public static class SMsgIoctrlGetNetworkInfoReq {
        public static byte[] createBuff(int channel) {
            return ints(channel, 0);
        }
    }

    /** 8 bytes, AVStreamIO_Proto.EVENT_TIME's order: year (16 bits), month, day, hour, minute, second; local time. */
    public static class STimeDay {
        public int year, month, day, hour, minute, second;

        public STimeDay(byte[] utctime) {
            year = ByteBuffer.wrap(utctime).order(ByteOrder.LITTLE_ENDIAN).getShort(0) & 0xFFFF;
            month = utctime[2];
            day = utctime[3];
            hour = utctime[4];
            minute = utctime[5];
            second = utctime[6];
        }

        public static byte[] of(long millis) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(millis);
            STimeDay t = new STimeDay(new byte[8]);
            t.year = c.get(Calendar.YEAR);
            t.month = c.get(Calendar.MONTH) + 1;
            t.day = c.get(Calendar.DAY_OF_MONTH);
            t.hour = c.get(Calendar.HOUR_OF_DAY);
            t.minute = c.get(Calendar.MINUTE);
            t.second = c.get(Calendar.SECOND);
            return t.toByteArray();
        }

        public long getTimeInMillis() {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(year, month - 1, day, hour, minute, second);
            return c.getTimeInMillis();
        }

        public byte[] toByteArray() {
            ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            bb.putShort((short) year).put((byte) month).put((byte) day);
            bb.put((byte) hour).put((byte) minute).put((byte) second);
            return bb.array();
        }
    }

    /**
     * One recording, 16 bytes in AVStreamIO_Proto.Event's layout: event type at 0, STimeDay at 1,
     * duration in seconds at 9; then status at 13 and 2 reserved. Cloud segments use the second
     * constructor (secindex/playtime, no utctime).
     */
    public static class SAvEvent {
        public byte[] utctime = new byte[8];
        public byte event;
        public byte status;
        public byte[] reserved = new byte[2];
        public int duration;
        public int channel, secindex, moveindex, playtime;
        public STimeDay timeDay;

        public SAvEvent(byte[] b) {
            event = b[Event.TYPE];
            System.arraycopy(b, Event.TIME, utctime, 0, 8);
            duration = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(Event.DURATION);
            status = b[13];
            System.arraycopy(b, 14, reserved, 0, 2);
        }

        public SAvEvent(int channel, int type, int secIndex, int duration, int playtime) {
            this.channel = channel;
            this.event = (byte) type;
            this.secindex = secIndex;
            this.duration = duration;
            this.playtime = playtime;
        }

        public static int getTotalSize() {
            return 16;
        }

        public byte[] toByteArray() {
            ByteBuffer bb = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            bb.put(Event.TYPE, event).putInt(Event.DURATION, duration).put(13, status);
            bb.position(Event.TIME);
            bb.put(utctime);
            bb.position(14);
            bb.put(reserved);
            return bb.array();
        }
    }

    /** One access point, AVStreamIO_Proto.GetIPCWifiList's entry: SSID 0..31, mode 32, encryption 33, signal 34, status 35. */
    public static class SWifiAp {
        public byte[] ssid = new byte[32];
        public byte mode, enctype, signal, status;

        public SWifiAp(byte[] b) {
            System.arraycopy(b, GetIPCWifiList.SSID, ssid, 0, 32);
            mode = b[GetIPCWifiList.MODE];
            enctype = b[GetIPCWifiList.ENCTYPE];
            signal = b[GetIPCWifiList.SIGNAL];
            status = b[GetIPCWifiList.STATUS];
        }

        public static int getTotalSize() {
            return GetIPCWifiList.SIZE;
        }

        public byte[] toByteArray() {
            byte[] b = field(ssid, GetIPCWifiList.SIZE);
            b[GetIPCWifiList.MODE] = mode;
            b[GetIPCWifiList.ENCTYPE] = enctype;
            b[GetIPCWifiList.SIGNAL] = signal;
            b[GetIPCWifiList.STATUS] = status;
            return b;
        }
    }

    /** One recording schedule, 10 bytes: index (int), start hour, start minute, end hour, end minute, 2 reserved. */
    public static class stTimerPlan {
        public int index;
        public byte starthour, startminute, endhour, endminute;

        public stTimerPlan(byte[] b) {
            index = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            starthour = b[4];
            startminute = b[5];
            endhour = b[6];
            endminute = b[7];
        }

        public static int getTotalSize() {
            return 10;
        }

        public byte[] toByteArray() {
            ByteBuffer bb = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(index).put(starthour).put(startminute).put(endhour).put(endminute);
            return bb.array();
        }
    }
}
