/*
 * Groups toasts, zero-terminated text decoding, an emoji test, and the payload builders and reply
 * parsers for camera commands. Most nested classes are aliases that forward to one builder, so
 * each payload's layout lives in one place: CryptoHelper for login, StreamStopReq for channel-only
 * commands, LedCmd and LightSaveCmd, with LedState and LightListResponse for replies. Builders
 * return fresh byte arrays and parsers copy what they read into fields, so calls share nothing
 * except the stateless instances held in static fields.
 */
package com.misavan.own.box;

import android.content.Context;
import android.widget.Toast;

import com.ixrelor.ipcam.lib.util.req.SIoctrlStartLiveReq;
import com.misavan.own.md.mate.Light;
import com.p2p.pppp_api.AVStreamIO_Proto;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Toasts, byte/text helpers, and the payload builders and reply parsers of the camera commands
 * (the command number goes in CMD_Head; all fields are little-endian).
 */
public class IoCtrl {

    public static void showToast(Context context, CharSequence msg) {
        // Every toast alias below ends here, always with the short duration.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, CharSequence msg) { showToast(context, msg); }

    public static void showTip(Context context, CharSequence msg) { showToast(context, msg); }

    public static void toast(Context context, CharSequence msg) { showToast(context, msg); }

    public static void show(Context context, CharSequence msg) { showToast(context, msg); }

    public static void showWarning(Context context, CharSequence msg) { showToast(context, msg); }

    /** UTF-8 text up to the first zero byte, trimmed. */
    public static String bytesToString(byte[] b) {
        int n = 0;
        // Without a zero byte the whole array is decoded, and {'c','a','m',0,'x'} gives "cam".
        while (n < b.length && b[n] != 0) {
            n++;
        }
        // trim also strips padding spaces and control characters at either end.
        return new String(b, 0, n, StandardCharsets.UTF_8).trim();
    }

    /** The 24-byte name after the result byte of a name reply (1030, 1106, 1108). */
    public static String readName(byte[] resp) {
        byte[] name = new byte[24];
        // A reply shorter than 25 bytes copies what it has and leaves the rest zero, and an empty
        // reply gives a negative length and throws.
        System.arraycopy(resp, 1, name, 0, Math.min(24, resp.length - 1));
        return bytesToString(name);
    }

    public static boolean containsEmoji(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Any surrogate means a character outside the Basic Multilingual Plane, where most
            // emoji are, and 0x2600 to 0x27BF covers the Miscellaneous Symbols and Dingbats
            // blocks. A null string throws.
            if (Character.isSurrogate(c) || (c >= 0x2600 && c <= 0x27BF)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Login payload of command 16 (AVStreamIO_Proto.IOCTRL_DEV_LOGIN), 72 bytes: the password
     * zero-padded to 64 bytes, the flag byte (0x3F or 0), 3 reserved, the user id.
     */
    public static class CryptoHelper {
        public static final int SIZE = 72;

        public static byte[] encode(byte[] pw, byte flag, int userId) {
            ByteBuffer bb = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
            // At most 63 bytes are copied at the start, so byte 63 and every byte between the
            // password and it stay zero, which leaves the password zero-terminated.
            bb.put(pw, 0, Math.min(pw.length, 63));
            // These are absolute puts: the flag goes at 64, bytes 65 to 67 stay zero, and the user
            // id goes little-endian at 68 to 71. For example "abc", 0x3F and 1 give a b c, zeros
            // up to byte 63, then 3F, 00 00 00, 01 00 00 00.
            bb.put(64, flag).putInt(68, userId);
            return bb.array();
        }

        /**
         * The two-argument forms use flag 0.
         */
        public static byte[] encode(byte[] pw, int userId) { return encode(pw, (byte) 0, userId); }

        public static byte[] encrypt(byte[] pw, byte flag, int userId) { return encode(pw, flag, userId); }

        public static byte[] encrypt(byte[] pw, int userId) { return encode(pw, userId); }

        public static byte[] encryptPassword(byte[] pw, int userId) { return encode(pw, userId); }

        public static byte[] buildPayload(byte[] pw, byte flag, int userId) { return encode(pw, flag, userId); }

        public static byte[] buildPlainRequest(byte[] pw, int userId) { return encode(pw, userId); }

        public static byte[] encryptRequest(byte[] pw, byte flag, int userId) { return encode(pw, flag, userId); }
    }

    public static class Cipher {
        public byte[] encrypt(byte[] pw, int userId) { return CryptoHelper.encode(pw, userId); }
    }

    /**
     * All three names point at the same stateless instance.
     */
    public static final Cipher crypto = new Cipher(), cryptoHelper = crypto, pwdCipher = crypto;

    public static class LoginCmd {
        public static byte[] pack(byte[] pw, int userId) { return CryptoHelper.encode(pw, userId); }
    }

    public static class LoginCommand {
        public static byte[] pack(byte[] pw, byte flag, int userId) { return CryptoHelper.encode(pw, flag, userId); }
    }

    public static class LoginPacket {
        public static byte[] build(byte[] pw, int userId) { return CryptoHelper.encode(pw, userId); }
    }

    public static class LoginReq {
        public static byte[] build(byte[] pw, int userId) { return CryptoHelper.encode(pw, userId); }
    }

    public static class AllParamReq {
        public static byte[] toBytes(byte[] pw, int userId) { return CryptoHelper.encode(pw, userId); }
    }

    public static class CmdBuilder {
        public static byte[] getAuthRequest(byte[] pw, int userId) { return CryptoHelper.encode(pw, userId); }
    }

    /** Command 1 (live start): quality channel, stream type, mode; 20 bytes. */
    public static class LiveStartReq {
        public static byte[] build(int channel, int streamType, int mode) {
            // SIoctrlStartLiveReq.createBuff lays out the fields.
            return SIoctrlStartLiveReq.createBuff(channel, streamType, mode);
        }
    }

    public static class VideoPlayReq {
        public static byte[] build(int channel, int streamType, int mode) { return LiveStartReq.build(channel, streamType, mode); }
    }

    /** Channel-only payload of commands 3 (video stop), 4/5 (listen on/off) and 7 (talk off). */
    public static class StreamStopReq {
        /**
         * The channel and a 0 are passed to AVIOCTRLDEFs.ints. The aliases below all produce this
         * same payload, told apart only by the command number they are sent with.
         */
        public static byte[] build(int channel) { return AVIOCTRLDEFs.ints(channel, 0); }
    }

    public static class VideoStopReq {
        public static byte[] build(int channel) { return StreamStopReq.build(channel); }
    }

    public static class ListenReq {
        public static byte[] build(int channel) { return StreamStopReq.build(channel); }
    }

    public static class ListenStopReq {
        public static byte[] build(int channel) { return StreamStopReq.build(channel); }
    }

    public static class UnlistenReq {
        public static byte[] build(int channel) { return StreamStopReq.build(channel); }
    }

    public static class RecordAudioStopReq {
        public static byte[] build(int channel) { return StreamStopReq.build(channel); }
    }

    public static class SpeakStopReq {
        public static byte[] build(int channel) { return StreamStopReq.build(channel); }
    }

    public static class UnspeakReq {
        public static byte[] build(int channel) { return StreamStopReq.build(channel); }
    }

    public static class AudioCmd {
        public byte[] buildCmd(int channel) { return StreamStopReq.build(channel); }
    }

    /**
     * recordOn and recordOff are one instance that gives the same payload, and only the command
     * number they are sent under differs.
     */
    public static final AudioCmd recordOn = new AudioCmd(), recordOff = recordOn;

    /** Command 6 (talk on): channel, audio codec, frame size. */
    public static class SpeakReq {
        public static byte[] build(int channel, int codec, int frameSize) { return AVIOCTRLDEFs.ints(channel, codec, frameSize); }
    }

    public static class SpeakOrder {
        public static byte[] build(int channel, int codec, int frameSize) { return SpeakReq.build(channel, codec, frameSize); }
    }

    /** Command 1287 (days of a month that hold recordings): record type, year, month 1..12, channel. */
    public static class MonthRecordRequest {
        public static byte[] build(int type, int year, int month, int channel) { return AVIOCTRLDEFs.ints(type, year, month, channel); }
    }

    public static class MonthSearchReq {
        public static byte[] build(int type, int year, int month, int channel) { return MonthRecordRequest.build(type, year, month, channel); }
    }

    public static class RecordQuery {
        public static byte[] buildMonth(int type, int year, int month, int channel) { return MonthRecordRequest.build(type, year, month, channel); }
    }

    /** Command 39209 (camera light): channel, query flag, light on; answered by 39216 (LedState). */
    public static class LedCmd {
        public static byte[] build(int channel, boolean query, boolean on) {
            // The int channel goes at 0 to 3, query at 4 and on at 5, with bytes 6 and 7 zero:
            // channel 0, query true and on false give 00 00 00 00 01 00 00 00.
            return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(channel)
                    .put((byte) (query ? 1 : 0)).put((byte) (on ? 1 : 0)).array();
        }
    }

    public static class LedParam {
        public static byte[] pack(int channel, boolean query, boolean on) { return LedCmd.build(channel, query, on); }
    }

    /** Reply 39216: result int, light state byte at 4. */
    public static class LedState {
        public int result;
        public boolean ledOn;

        public LedState(byte[] resp) {
            // Needs at least 4 bytes, and the result is read little-endian.
            result = ByteUtil.readInt(resp, 0);
            // A reply of 4 bytes or fewer reads as off.
            ledOn = resp.length > 4 && resp[4] != 0;
        }
    }

    /** Command 39207 (light timers): channel. */
    public static class LightQueryCmd {
        public static byte[] build(int channel) { return AVIOCTRLDEFs.ints(channel, 0); }
    }

    /** One light timer, 8 bytes: channel, action (0 edit, 1 add, 2 delete), hour, minute, mode, use, 2 reserved. */
    public static class LightSaveCmd {
        public static final int SIZE = 8;

        public static byte[] build(Light light) {
            // Each field is cast to a byte, so only its low 8 bits are sent, and the booleans
            // become 1 or 0.
            return new byte[]{(byte) light.channel, (byte) light.action, (byte) light.hour, (byte) light.minute,
                    (byte) (light.mode ? 1 : 0), (byte) (light.use ? 1 : 0), 0, 0};
        }
    }

    /** Reply 39208: result int, count int, then count LightSaveCmd records; properties null if the result is not 0. */
    public static class LightListResponse {
        public List<Light> properties;

        public LightListResponse(byte[] resp) {
            // properties stays null for a missing reply, a reply shorter than the 8-byte header,
            // or a nonzero result. A zero count gives an empty list.
            if (resp == null || resp.length < 8 || ByteUtil.readInt(resp, 0) != 0) {
                return;
            }
            properties = new ArrayList<>();
            int count = ByteUtil.readInt(resp, 4);
            // Stops at count or when the next 8-byte record would pass the end, so a 24-byte reply
            // that claims 3 records yields 2.
            for (int i = 0, off = 8; i < count && off + LightSaveCmd.SIZE <= resp.length; i++, off += LightSaveCmd.SIZE) {
                Light light = new Light();
                light.channel = resp[off];
                light.hour = resp[off + 2];
                light.minute = resp[off + 3];
                light.mode = resp[off + 4] != 0;
                light.use = resp[off + 5] != 0;
                // Zero-padded, so hour 7 and minute 5 give "07:05".
                light.time = String.format("%02d:%02d", light.hour, light.minute);
                properties.add(light);
            }
        }
    }

    /** Command 39203: cloud recording on (1) or off (0). */
    public static class CloudRecordSwitchReq {
        /**
         * The switch value and a 0 go to AVIOCTRLDEFs.ints.
         */
        public static byte[] toBytes(int on) { return AVIOCTRLDEFs.ints(on, 0); }
    }

    /** Command 1027: guard (alarm) on or off. */
    public static class GuardCodec {
        public byte[] encode(int guard) { return AVIOCTRLDEFs.ints(guard, 0); }
    }

    public static final GuardCodec guardCodec = new GuardCodec();

    /** Command 39187: the camera's LAN address. */
    public static class ConfigHelper {
        public byte[] buildRequest() { return AVIOCTRLDEFs.ints(0, 0); }
    }

    public static final ConfigHelper configHelper = new ConfigHelper();

    /** One entry of reply 1096 (the cameras behind a hub), kept as sent. */
    public static class SCamera {
        public byte[] data;

        public SCamera(byte[] b) {
            // Cloned so that later reuse of the caller's buffer does not change this entry.
            data = b.clone();
        }

        public static int getTotalSize() {
            // A fixed 92 whatever the length of data.
            return 92;
        }
    }

    public enum ENUM_STREAM_TYPE {
        /**
         * Each constant carries the AVStreamIO_Proto number that getValue returns.
         */
        SIO_TYPE_UNKN(AVStreamIO_Proto.SIO_TYPE_UNKN),
        SIO_TYPE_VIDEO(AVStreamIO_Proto.SIO_TYPE_VIDEO),
        SIO_TYPE_AUDIO(AVStreamIO_Proto.SIO_TYPE_AUDIO),
        SIO_TYPE_IOCTRL(AVStreamIO_Proto.SIO_TYPE_IOCTRL);

        private final int value;

        ENUM_STREAM_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
