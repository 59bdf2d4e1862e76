package com.misavan.own.box;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.misavan.hapseemate.R;
import com.misavan.own.app.OWN;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.db.Mapping;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.md.net.MidBag;
import com.misavan.own.md.net.UnMap;
import com.misavan.own.net2.FormPostTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * App-wide state, the media folders under the app's storage, the icon setters and the routes to
 * the login and force screens. Screens are started by class name so this layer does not depend on
 * them.
 */
public final class ViewUtil {

    /** OBS credentials from the cloud auth server (CloudAuthManager). */
    public static String accessKey = "";
    public static String secretKey = "";
    public static String securityToken = "";

    /** A non-blank value makes the next cloud auth reconfigure every camera. */
    public static String deviceId = "";
    public static String currentDid = "";
    public static String pendingDid = "";
    public static String pushDid = "";
    public static String pushDevName = "";
    public static String pushUrl = "";
    /** Lets the cloud layer fetch playlists for every day with recordings. */
    public static boolean enabled = false;
    public static boolean recordingFlag = false;
    public static boolean needLogin = false;
    public static boolean tokenChecked = false;

    /** Set once the server has accepted the saved token or a login. */
    private static boolean loginVerified = false;
    /** Set when the app was opened from an alarm notification. */
    private static boolean pushOpened = false;

    public static final Display display = new Display();
    public static final ViewUtil instance = new ViewUtil();

    // ---------------------------------------------------------------- countries

    /** Dialling code and ISO region of each country offered in the country picker. */
    private static final String COUNTRIES = "AD376,AE971,AF93,AG1268,AI1264,AL355,AM374,AO244,AR54,AT43,AU61,AW297,"
            + "AZ994,BA387,BB1246,BD880,BE32,BF226,BG359,BH973,BI257,BJ229,BM1441,BN673,BO591,BR55,BS1242,BT975,"
            + "BW267,BY375,BZ501,CA1,CD243,CF236,CG242,CH41,CI225,CL56,CM237,CN86,CO57,CR506,CU53,CV238,CW599,"
            + "CY357,CZ420,DE49,DJ253,DK45,DM1767,DO1809,DZ213,EC593,EE372,EG20,ER291,ES34,ET251,FI358,FJ679,FR33,"
            + "GA241,GB44,GD1473,GE995,GF594,GH233,GI350,GM220,GN224,GP590,GQ240,GR30,GT502,GU1671,GW245,GY592,"
            + "HK852,HN504,HR385,HT509,HU36,ID62,IE353,IL972,IN91,IQ964,IR98,IS354,IT39,JM1876,JO962,JP81,KE254,"
            + "KG996,KH855,KM269,KP850,KR82,KW965,KY1345,KZ7,LA856,LB961,LC1758,LI423,LK94,LR231,LS266,LT370,"
            + "LU352,LV371,LY218,MA212,MC377,MD373,ME382,MG261,MK389,ML223,MM95,MN976,MO853,MQ596,MR222,MS1664,"
            + "MT356,MU230,MV960,MW265,MX52,MY60,MZ258,NA264,NC687,NE227,NG234,NI505,NL31,NO47,NP977,NZ64,OM968,"
            + "PA507,PE51,PF689,PG675,PH63,PK92,PL48,PR1787,PS970,PT351,PY595,QA974,RE262,RO40,RS381,RU7,RW250,"
            + "SA966,SB677,SC248,SD249,SE46,SG65,SI386,SK421,SL232,SM378,SN221,SO252,SR597,SS211,ST239,SV503,"
            + "SY963,SZ268,TD235,TG228,TH66,TJ992,TL670,TM993,TN216,TO676,TR90,TT1868,TW886,TZ255,UA380,UG256,"
            + "US1,UY598,UZ998,VC1784,VE58,VN84,VU678,WS685,YE967,ZA27,ZM260,ZW263";

    /** "dialling code-region-Chinese name", in the order of countryNamesEn. */
    public static String[] countryInfos;
    public static String[] countryNamesEn;

    static {
        String[] entries = COUNTRIES.split(",");
        countryInfos = new String[entries.length];
        countryNamesEn = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            Locale region = new Locale("", entries[i].substring(0, 2));
            countryInfos[i] = entries[i].substring(2) + "-" + region.getCountry() + "-"
                    + region.getDisplayCountry(Locale.SIMPLIFIED_CHINESE);
            countryNamesEn[i] = region.getDisplayCountry(Locale.ENGLISH);
        }
    }

    // ---------------------------------------------------------------- icons

    /** Puts the drawable above the text. */
    public static void setDrawable(Context context, TextView view, int resId) {
        view.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
    }

    public static void setIcon(Context context, TextView view, int resId) { setDrawable(context, view, resId); }

    public static void setDrawableTop(Context context, TextView view, int resId) { setDrawable(context, view, resId); }

    public static void setTopIcon(Context context, TextView view, int resId) { setDrawable(context, view, resId); }

    public static void setImageRes(Context context, TextView view, int resId) { setDrawable(context, view, resId); }

    // ---------------------------------------------------------------- folders

    /**
     * Media lives under the app's external files folder, one folder per camera:
     * DID/image for snapshots and DID/video for recordings and downloads. Null when there is no
     * external storage.
     */
    private static String rootDir(Context context) {
        File root = context.getExternalFilesDir(null);
        return root == null ? null : root.getPath();
    }

    private static String folder(Context context, String did, String sub) {
        String root = rootDir(context);
        if (root == null) return null;
        File dir = new File(root, sub == null ? did : did + "/" + sub);
        dir.mkdirs();
        return dir.getPath() + "/";
    }

    public static String getDevicePath(Context context, String did) { return folder(context, did, null); }

    public static String getStoragePath(Context context, String did) { return folder(context, did, "image"); }

    public static String getSnapshotPath(Context context, String did) { return getStoragePath(context, did); }

    public static String getSdCardPath(Context context, String did) { return getStoragePath(context, did); }

    public static String getRecordPath(Context context, String did) { return folder(context, did, "video"); }

    public static String getRecordDir(Context context, String did) { return getRecordPath(context, did); }

    public static String getDownloadPath(Context context, String did) { return getRecordPath(context, did); }

    /** Deletes a file or a folder with everything in it. */
    public static void deletePath(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }

    /** Writes bitmap as PNG to dir/name; false when dir is missing or the write fails. */
    public static boolean saveBitmap(Bitmap bitmap, String dir, String name) {
        if (dir == null || bitmap == null) return false;
        File folder = new File(dir);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean saveBitmapFile(Bitmap bitmap, String dir, String name) { return saveBitmap(bitmap, dir, name); }

    // ---------------------------------------------------------------- device

    /** The app's memory class in MB; IpCamManager sizes its frame buffers from it. */
    public static long frameSize(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager.getMemoryClass();
    }

    public static long getFrameSize(Context context) { return frameSize(context); }

    /** The phone's IMEI, or "" when the system does not give it out. */
    public static String getImei(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = manager == null ? null : manager.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static boolean isEmptyText(String text) { return StrUtils.isBlank(text); }

    /** On mobile data, says which network the app now uses. */
    public static void handleNetChange(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            Toast.makeText(context, context.getString(R.string.network_type) + ": " + info.getTypeName(), Toast.LENGTH_SHORT).show();
        }
    }

    /** Clears the session state kept for one camera view; an empty camera list is restored from the stored Device rows. */
    public static void reset() {
        deviceId = "";
        currentDid = "";
        pendingDid = "";
        recordingFlag = false;
        if (OWN.own().getCameras().isEmpty()) {
            OWN.own().getCameras().addAll(Device.onList());
        }
    }

    public static void resetState() { reset(); }

    /**
     * Asks the update server whether a newer firmware than version exists for the device type
     * ("2" for cameras). The JSON reply {status, result "yes"/"no", note, link, version} reaches
     * handler as Message(what, obj = reply), obj null when the request failed.
     */
    public static void postMessage(Context context, String type, String version, Handler handler, int what) {
        Map<String, String> url = new HashMap<>();
        url.put("url", "https://update.example/firmware/check.html");
        Map<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("version", version);
        new FormPostTask(handler, what).execute(url, params);
    }

    // ---------------------------------------------------------------- push server replies

    /**
     * Reply to PushSyncNet: the mids the push server assigned are saved as mappings (the new
     * push server answers "200", the old one "0").
     */
    public static final class PushHeaderParams implements Response.Listener<MidBag> {
        private final CameraMate mate;
        private final boolean isMob;

        public PushHeaderParams(CameraMate mate, boolean isMob) {
            this.mate = mate;
            this.isMob = isMob;
        }

        @Override
        public void onResponse(MidBag bag) {
            if (bag != null && (isMob ? "200" : "0").equals(bag.status)) {
                bag.onSave(mate, isMob);
            }
        }
    }

    /** Reply to UnMappingNet: once the server has dropped the mapping, its row is deleted. */
    public static final class UnMapParams implements Response.Listener<UnMap> {
        private final Mapping mapping;

        public UnMapParams(Mapping mapping) {
            this.mapping = mapping;
        }

        @Override
        public void onResponse(UnMap reply) {
            if (reply != null && (mapping.getMob() ? "200" : "0").equals(reply.status)) {
                mapping.delete();
            }
        }
    }

    // ---------------------------------------------------------------- login

    /**
     * The token is no longer valid: drop it (from the "comm" preferences Prefs keeps), forget the
     * login and open the login screen as the only screen of the task.
     */
    public static void toLogin(Context context) {
        startLogin(context, false);
    }

    public static void relogin(Context context) { toLogin(context); }

    public static void logout(Context context) { toLogin(context); }

    public static void logoutToLogin(Context context) { toLogin(context); }

    public static void goLogin(Context context) { toLogin(context); }

    public static void onTokenInvalid(Context context) { toLogin(context); }

    private static void startLogin(Context context, boolean deleted) {
        context.getSharedPreferences("comm", 0).edit().remove("token").remove("user_id").commit();
        loginVerified = false;
        Intent intent = new Intent().setClassName(context, "com.misavan.hapseemate.ac.LoginAC");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (deleted) intent.putExtra("delete", true);
        context.startActivity(intent);
    }

    /** After the account is deleted: the login screen, told so, as the only screen. */
    public void clearTaskRoot(Activity activity) {
        startLogin(activity, true);
    }

    /**
     * Members reached as ViewUtil.display.x() (instance) and ViewUtil.Display.x() (static).
     */
    public static final class Display {

        public void setLoginVerified(boolean verified) { loginVerified = verified; }

        public boolean isLoggedIn() { return loginVerified; }

        public void goLogin(Context context) { toLogin(context); }

        public void reset() { ViewUtil.reset(); }

        /** Opens the blocking update (mode 1) or maintenance (mode 2) screen as the only screen. */
        public void startForce(Context context, int mode) {
            Intent intent = new Intent().setClassName(context, "com.misavan.hapseemate.ac.ForceAC");
            intent.putExtra("bundle_default_force_type", mode);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }

        public void onPushOpen() { pushOpened = true; }

        public void showNetHint(Context context) { handleNetChange(context); }

        public long getFrameSize(Context context) { return frameSize(context); }

        public static void logout(Context context) { toLogin(context); }

        public static void toLogin(Context context) { ViewUtil.toLogin(context); }

        public static void setLoginState(boolean verified) { loginVerified = verified; }

        public static void showNetworkTip(Context context) { handleNetChange(context); }

        public static String getRootDir(Context context) { return rootDir(context); }

        /** Pictures folder of the shared storage, also scanned for camera folders. */
        public static String getExtraDir() {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
        }

        public static Bitmap getThumbnail(String path) {
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }
    }
}
