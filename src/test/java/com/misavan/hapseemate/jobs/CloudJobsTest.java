package com.misavan.hapseemate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.misavan.hapseemate.Backend;
import com.misavan.hapseemate.Launcher;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ac.CloudRecordActivity;
import com.misavan.hapseemate.ac.CloudSelectActivity;
import com.misavan.hapseemate.ac.CloudStorageActivity;
import com.misavan.hapseemate.ac.MainAC;
import com.misavan.hapseemate.ac.RealAC;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.misavan.own.app.OWN;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.db.Task;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.md.old.UserInfo;
import com.misavan.own.net2.HttpUtil;
import com.obs.services.ObsClient;
import com.obs.services.model.ListVersionsRequest;
import com.p2p.pppp_api.StandInCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** F1-F7: cloud storage from the app's start, through its screens and CloudArchiveManager to the object store stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class CloudJobsTest {
    private static final String KEY = "abc12345", PASSWORD = "pw4567", ALL = "zhongsuo-3day-bucket,zhongsuo-seven-bucket,zhongsuo-month-bucket";
    private final String did = "MATE-" + UUID.randomUUID().toString().substring(0, 6).toUpperCase() + "-CLOUD";
    private final Calendar today = Calendar.getInstance();
    private UserInfo user;

    /** Signs in an account whose camera (on the server and as a stand-in camera) has the plan state and buckets, with today's recordings. */
    private void account(String state, String buckets) {
        user = Backend.signIn(Backend.newAccount(KEY), KEY);
        StandInCamera.register(did, PASSWORD);
        Backend.addCamera(user.token, did, PASSWORD, "IPCAM");
        assertEquals("ok", Backend.control("suit?did=" + did + "&state=" + state + "&bucket=" + buckets));
        assertEquals("ok", Backend.control("cloudday?did=" + did + "&date=" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date())
                + "&clips=083000,143000"));
    }

    /** The account (above), then the app's start: the main screen. */
    private Activity start(String state, String buckets) {
        account(state, buckets);
        Activity landed = Launcher.start();
        assertEquals(MainAC.class, landed.getClass());
        return landed;
    }

    private CameraMate camera() {
        Launcher.waitFor(() -> OWN.own().getHost(did) != null);
        return OWN.own().getHost(did);
    }

    /** The camera online and logged in (CameraFM connects it after the start). */
    private CameraMate onlineCamera() {
        CameraMate cam = camera();
        Launcher.waitFor(() -> cam.online == 2 && cam.isCloudRecordFlag);
        return cam;
    }

    /** Taps the view of the camera row (CameraFM's list) and follows to the screen it opens. */
    private Activity tapRow(Activity main, int id) {
        View view = main.findViewById(id);
        assertTrue(view.isShown());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return Launcher.next(main);
    }

    /** CameraFM's cloud badge → CloudSelectActivity, whose device-info query (816) the camera answers (817). */
    private CloudSelectActivity cloudSelect(Activity main) {
        onlineCamera();
        StandInCamera.find(did).received.clear();
        CloudSelectActivity select = (CloudSelectActivity) tapRow(main, R.id.iv_cloud_state);
        Launcher.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(StandInCamera.find(did).received.contains(816));
        return select;
    }

    @After
    public void tearDown() {
        Launcher.closeAll();
        IpCamManager.getInstance().unInitAll();
        IpCamManager.getInstance().unInitsdk();
        OWN.own().getCameras().clear();
        StandInCamera.clear();
        ViewUtil.accessKey = ViewUtil.secretKey = ViewUtil.securityToken = "";
    }

    /** Whether the camera's CloudArchiveManager has listed today's recordings in the object store. */
    private boolean recordedToday(CameraMate cam) {
        return cam.obsManager != null
                && cam.obsManager.getMonthRecordFlags(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1)[today.get(Calendar.DAY_OF_MONTH) - 1] == 1;
    }

    @Test
    public void f1KeysAndPlanStatusReachTheObjectStore() {
        start("0", ALL);
        CameraMate cam = camera();
        Launcher.waitFor(() -> recordedToday(cam));
        assertEquals("0", cam.cloudstatus);
        assertEquals(ALL, cam.bucketName);
        assertFalse(ViewUtil.accessKey.isEmpty());
    }

    /** CloudSelectActivity's first option with the firmware up to date: the shop page (CloudStorageActivity's web view). */
    private WebView shop(CloudSelectActivity select) {
        select.findViewById(R.id.acCloudSelectOne).performClick();
        Activity shop = Launcher.next(select);
        assertEquals(CloudStorageActivity.class, shop.getClass());
        return shop.findViewById(R.id.web_pay);
    }

    /** The first link of the page the web view would show, as the user taps it (the web view's client decides). */
    private String tapLink(WebView web, String page, String pattern) {
        Matcher link = Pattern.compile(pattern).matcher(HttpUtil.httpGet(page, null));
        assertTrue(link.find());
        String url = link.group(1).startsWith("/") ? page.substring(0, page.indexOf('/', 8)) + link.group(1) : link.group(1);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        return url;
    }

    @Test
    public void f2CloudEntryChecksTheFirmwareThenOpensTheShop() {
        WebView web = shop(cloudSelect(start("0", ALL)));
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://cloud-shop.example:8080/suit/index?token=" + user.token + "&did="));
        // the shop's address goes to the log without the token
        assertTrue(ShadowLog.getLogsForTag("url").stream().noneMatch(log -> log.msg.contains(user.token)));
    }

    @Test
    public void f3RenewingInTheShopStaysUnpaid() {
        WebView web = shop(cloudSelect(start("-1", ALL)));
        String plan = tapLink(web, shadowOf(web).getLastLoadedUrl(), "href=\"(/suit/pay[^\"]*)\"");
        assertEquals(plan, shadowOf(web).getLastLoadedUrl());
        tapLink(web, plan, "href=\"(https://[^\"]*alipay\\.com[^\"]*)\"");
        Launcher.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        Matcher wx = Pattern.compile("wxPayNative\\('([^)]*)'\\)").matcher(HttpUtil.httpGet(plan, null));
        assertTrue(wx.find());
        String[] a = wx.group(1).split("','");
        ((CloudStorageActivity.JsBridge) shadowOf(web).getJavascriptInterface("webkit")).wxPayNative(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7]);
        assertTrue(Launcher.texts(ShadowDialog.getLatestDialog()).contains(web.getContext().getString(R.string.wechat_not_install)));
        assertTrue(Backend.cameras(user).contains("\"suitState\":\"-1\""));
    }

    /** The camera row → RealAC, playback, then its cloud tab once the camera's month flags are in: today's recordings play. */
    private RealAC cloudView(Activity main) {
        CameraMate cam = onlineCamera();
        Launcher.waitFor(() -> recordedToday(cam));
        RealAC live = (RealAC) tapRow(main, R.id.rl_index_content);
        live.findViewById(R.id.ll_playback).performClick();
        live.findViewById(R.id.tv_cloud).performClick();
        VideoView video = live.findViewById(R.id.acRealCloud);
        Launcher.waitFor(() -> shadowOf(video).getVideoURIString() != null);
        return live;
    }

    /** The text at a URL, fetched as a player would (no app credentials). */
    private static String fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(url, e);
        }
    }

    @Test
    public void f5TodaysCloudRecordingsPlayFromASignedUrl() {
        RealAC live = cloudView(start("0", ALL));
        String url = shadowOf((VideoView) live.findViewById(R.id.acRealCloud)).getVideoURIString();
        // before noon the app fetches only the day's first half (the 08:30 clip), after it also the second (the 14:30 clip)
        String half = today.get(Calendar.HOUR_OF_DAY) < 12 ? "00" : "12";
        assertTrue(url, url.matches("https://zhongsuo-[a-z0-9]+-bucket\\.obs\\.cn-south-1\\.myhuaweicloud\\.com:443/" + did + "/" + user.id + "/"
                + new SimpleDateFormat("yyyyMM/dd", Locale.US).format(new Date()) + "/" + half + "/PLAY" + half + "0000\\.m3u8\\?AccessKeyId=.*&Signature=.*"));
        String playlist = fetch(url);
        assertTrue(playlist, playlist.contains(half.equals("00") ? "\n0083020.ts\n" : "\n0143020.ts\n") && playlist.endsWith("#EXT-X-ENDLIST"));
        // asked for again (a day back, then today), the playlist stays closed once
        int versions = leftInStore();
        live.findViewById(R.id.iv_pre_day).performClick();
        live.findViewById(R.id.iv_next_day).performClick();
        Launcher.waitFor(() -> leftInStore() >= versions + 3);
        String again = fetch(url);
        assertEquals(again, again.indexOf("#EXT-X-ENDLIST"), again.lastIndexOf("#EXT-X-ENDLIST"));
    }

    /** The view of that id in the dialogs shown so far, the latest first. */
    private static View inDialogs(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View view = shown.get(i).findViewById(id);
            if (view != null) return view;
        }
        return null;
    }

    @Test
    public void f6DownloadingAClipFetchesItsSegmentsAndStopsAtTheMp4Step() {
        RealAC live = cloudView(start("0", ALL));
        live.findViewById(R.id.acRealDownloadLayout).performClick();
        inDialogs(R.id.dlCloudDownloadYes).performClick();
        Launcher.waitFor(() -> inDialogs(R.id.dlCloudResultTitle) != null);
        // every segment came from the store (100 %), then the TS-to-MP4 tool failed: the app says the download failed
        assertEquals(100, ((ProgressBar) inDialogs(R.id.dlCloudDownloadRunningProgress)).getProgress());
        assertEquals(live.getString(R.string.dl_cloud_download_result_title_no), ((TextView) inDialogs(R.id.dlCloudResultTitle)).getText().toString());
    }

    /** The day's folder, did/userId/yyyyMM/dd/. */
    private String dayKey() {
        return did + "/" + user.id + "/" + new SimpleDateFormat("yyyyMM/dd/", Locale.US).format(new Date());
    }

    /** Versions and delete markers left under the day's folder in the three buckets, read with the app's current keys. */
    private int leftInStore() {
        ObsClient client = new ObsClient(ViewUtil.accessKey, ViewUtil.secretKey, ViewUtil.securityToken, "https://obs.cn-south-1.myhuaweicloud.com");
        int left = 0;
        for (String bucket : ALL.split(",")) {
            ListVersionsRequest request = new ListVersionsRequest(bucket, 1000);
            request.setPrefix(dayKey());
            left += client.listVersions(request).getVersions().length;
        }
        return left;
    }

    @Test
    public void f7DeletingTodaysRecordingsEmptiesTheDayInEveryBucket() {
        RealAC live = cloudView(start("0", ALL));
        assertTrue(leftInStore() > 0);
        live.findViewById(R.id.acRealDeleteLayout).performClick();
        inDialogs(R.id.dlSureYes).performClick();
        Launcher.waitFor(() -> inDialogs(R.id.dlCloudResultTitle) != null);
        assertEquals(live.getString(R.string.dl_cloud_delete_result_title_yes), ((TextView) inDialogs(R.id.dlCloudResultTitle)).getText().toString());
        assertEquals(0, leftInStore());
    }

    /** A delete that failed earlier (its Task kept) is retried by SaveFM once the app runs again and its tab opens. */
    @Test
    public void failedDeleteIsRetriedBySavedMedia() {
        account("0", ALL);
        Task.onAdd(0, dayKey());
        Activity main = Launcher.start();
        CameraMate cam = onlineCamera();
        Launcher.waitFor(() -> recordedToday(cam));
        assertTrue(leftInStore() > 0);
        main.findViewById(R.id.mdBarSave).performClick();
        Launcher.waitFor(() -> Task.onCheckDelete().isEmpty());
        assertEquals(0, leftInStore());
    }

    /** The camera list row (CameraFM) showing the camera. */
    private static View row(Activity main, String cameraDid) {
        RecyclerView list = main.findViewById(R.id.fmCameraRecycler);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(OWN.own().getCameras().indexOf(OWN.own().getHost(cameraDid)));
        return holder == null ? null : holder.itemView;
    }

    /** Plan states from the server: the camera rows' cloud badges, which cameras get the object store, which settings offer the recording switch. */
    @Test
    @Config(qualifiers = "+h1600dp")
    public void planStatesShowOnTheListAndGateTheCloud() {
        account("0", ALL);
        String[] states = {"0", "-1", "-4", "-2"};
        int[] badges = {R.mipmap.host_list_cloud_normal, R.mipmap.host_list_cloud_expaired, R.mipmap.host_list_cloud_will_expaired, R.mipmap.host_list_cloud_unact};
        String[] dids = {did, did.replace("CLOUD", "PLANB"), did.replace("CLOUD", "PLANC"), did.replace("CLOUD", "PLAND")};
        for (int i = 1; i < states.length; i++) {
            StandInCamera.register(dids[i], PASSWORD);
            Backend.addCamera(user.token, dids[i], PASSWORD, "IPCAM");
            assertEquals("ok", Backend.control("suit?did=" + dids[i] + "&state=" + states[i] + "&bucket=" + ALL));
        }
        Activity main = Launcher.start();
        for (int i = 0; i < states.length; i++) {
            String cameraDid = dids[i];
            Launcher.waitFor(() -> OWN.own().getHost(cameraDid) != null && OWN.own().getHost(cameraDid).online == 2 && row(main, cameraDid) != null);
            CameraMate cam = OWN.own().getHost(cameraDid);
            assertEquals(states[i], badges[i], shadowOf(((ImageView) row(main, cameraDid).findViewById(R.id.iv_cloud_state)).getDrawable()).getCreatedFromResId());
            // the plan's cameras list their buckets in the object store; a camera with no plan gets no client
            if (i < 3) Launcher.waitFor(() -> cam.obsManager.client != null);
            else assertNull(cam.obsManager.client);
        }
        // an expired plan's settings offer no cloud recording switch
        row(main, dids[1]).findViewById(R.id.config).performClick();
        assertEquals(View.GONE, Launcher.next(main).findViewById(R.id.rl_cloud_record).getVisibility());
    }

    /** No plan: playback's cloud tab offers activation, which leads to the cloud entry (CloudSelectActivity). */
    @Test
    public void withoutAPlanTheCloudTabOffersActivation() {
        Activity main = start("-2", ALL);
        onlineCamera();
        RealAC live = (RealAC) tapRow(main, R.id.rl_index_content);
        assertTrue(live.findViewById(R.id.rl_ad).isShown()); // the cloud banner, from the live view's opening
        live.findViewById(R.id.ll_playback).performClick();
        live.findViewById(R.id.tv_cloud).performClick();
        assertEquals(live.getString(R.string.host_list_cloud_unact), ((TextView) inDialogs(R.id.tv_mesg)).getText().toString());
        inDialogs(R.id.tv_ok).performClick();
        assertEquals(CloudSelectActivity.class, Launcher.next(live).getClass());
    }

    @Test
    public void f4CloudRecordingSwitchGoesToTheCameraAndTheServer() {
        Activity main = start("0", ALL);
        onlineCamera();
        Activity settings = tapRow(main, R.id.config);
        settings.findViewById(R.id.rl_cloud_record).performClick();
        Activity record = Launcher.next(settings);
        assertEquals(CloudRecordActivity.class, record.getClass());
        StandInCamera camera = StandInCamera.find(did);
        camera.cloudSwitch = 0;
        CompoundButton toggle = record.findViewById(R.id.st_tracker);
        assertFalse(toggle.isChecked());
        toggle.performClick();
        Launcher.waitFor(() -> camera.cloudSwitch == 1 && record.getString(R.string.host_setting_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Backend.cameras(user).contains("\"recordSwitch\":1"));
        // the camera's own answer reaches the screen: with the plan gone the server refuses, the camera still accepts
        assertEquals("ok", Backend.control("suit?did=" + did + "&state=-1&bucket=" + ALL));
        ShadowToast.reset();
        toggle.performClick();
        Launcher.waitFor(() -> camera.cloudSwitch == 0 && ShadowToast.showedToast("no cloud plan")
                && ShadowToast.showedToast(record.getString(R.string.host_setting_success)));
        // after the refusal the switch still goes to the camera
        camera.cloudSwitch = 1;
        ShadowToast.reset();
        toggle.performClick();
        Launcher.waitFor(() -> camera.cloudSwitch == 0 && ShadowToast.showedToast(record.getString(R.string.host_setting_success)));
    }
}
