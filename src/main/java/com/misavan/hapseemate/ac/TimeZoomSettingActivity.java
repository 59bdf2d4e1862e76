/*
 * Lists 25 whole-hour zones, sends the tapped one to the camera, and marks the row the camera
 * reports back. The activity becomes IpCamManager's listener in onResume. Its onConnect and
 * onCmdIn copy the device id and reply body into a Bundle and post them to handler, using the
 * connect result or reply type as the message code. handler, created with the activity on the main
 * thread, updates the list, the dialog and the toasts: code 0 is a lost connection and 1140 is the
 * zone reply.
 */
package com.misavan.hapseemate.ac;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.adapter.old.TimezoneAdapter;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.own.app.OWN;
import com.misavan.own.box.ByteUtil;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.md.mate.CameraMate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The camera's time zone (from HostSetting00Activity, extras "_did" and "dev_type"). A tapped row
 * is sent as cmd 1139; the check mark goes to the zone the camera answers in reply 1140.
 */
public class TimeZoomSettingActivity extends AppCompatActivity implements IpCamInterFace {
    /**
     * Replies and disconnects are acted on only when their did equals this id.
     */
    private String deviceId;
    private IpCamManager ipCamManager;
    private LoadingDialog loadingDialog;
    private final List<Map<String, String>> timezones = new ArrayList<>();
    private TimezoneAdapter adapter;
    /**
     * The zone last sent, compared with the zone in the reply to choose the success or failure
     * toast.
     */
    private int sentZone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_time_zone);
        deviceId = getIntent().getStringExtra("_did");
        ipCamManager = IpCamManager.getInstance();
        TitleView title = findViewById(R.id.acTimeZoneTitle);
        title.setTitleRes(R.string.ac_time_zone_title);
        title.setBackFinish(this);

        // The camera takes its zone in whole hours from GMT (8 is GMT+08:00): rows GMT-12 to GMT+12.
        for (int zone = -12; zone <= 12; zone++) {
            Map<String, String> row = new HashMap<>();
            // "%+03d" always shows a sign and two digits: -12 gives "GMT-12:00", 0 gives
            // "GMT+00:00" and 8 gives "GMT+08:00".
            row.put("timezoom", String.format(Locale.US, "GMT%+03d:00", zone));
            row.put("select", "0");
            timezones.add(row);
        }
        adapter = new TimezoneAdapter(this, timezones);
        ListView list = findViewById(R.id.acTimeZoneList);
        list.setAdapter(adapter);
        // The list position maps directly to a zone, because rows run in order from -12.
        list.setOnItemClickListener((parent, view, position, id) -> sendZone(position));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ipCamManager.setIpCamInterFace(this);
    }

    private void sendZone(int row) {
        // Row 0 is zone -12, row 12 is zone 0 and row 20 is zone 8.
        int zone = row - 12;
        Date now = new Date();
        // The camera's local time in the new zone, as the other callers of cmd 1139 send it.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd;HH:mm:ss", Locale.US);
        // Builds a custom time zone id such as "GMT+8", "GMT-5" or "GMT+0", so the formatted clock
        // is the time in the chosen zone.
        format.setTimeZone(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", zone)));
        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlTimeZoneExt.parseContent(276, 0, zone,
                format.format(now).getBytes(), now.getTime() / 1000, 0);
        ipCamManager.sendCmd(new CMD_Head(deviceId, 0, 1139, data));
        // sendZone and handler both run on the main thread, so the reply is always judged against
        // this value.
        sentZone = zone;
        loadingDialog = new LoadingDialog(this, getString(R.string.dialog_loading), true);
        loadingDialog.show();
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String did = bundle.getString("did");
            byte[] resp = bundle.getByteArray("resp");
            switch (msg.what) {
                case 0:
                    // Any reported device with code 0 is marked disconnected, not only the one on
                    // this screen.
                    CameraMate host = OWN.own().getHost(did);
                    if (host != null) {
                        host.online = CameraMate.DEV_DISCONNECT;
                    }
                    // The dialog and toast appear only when this screen's camera drops while a
                    // reply is awaited.
                    if (deviceId.equals(did) && loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        IoCtrl.showToast(TimeZoomSettingActivity.this, getString(R.string.connstus_disconnect));
                    }
                    break;
                case 1140:
                    if (!deviceId.equals(did)) {
                        break;
                    }
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // The camera answers with its time zone as it now stands (hours from GMT at offset 8).
                    int zone = ByteUtil.readInt(resp, 8);
                    for (int i = 0; i < timezones.size(); i++) {
                        // The reply zone plus 12 is the row to check; for example, zone 8 checks
                        // row 20. A zone outside -12..12 leaves no row checked.
                        timezones.get(i).put("select", i == zone + 12 ? "1" : "0");
                    }
                    adapter.notifyDataSetChanged();
                    // A reply differing from the zone just sent means the camera kept another
                    // zone, so the failure toast is shown.
                    if (zone == sentZone) {
                        IoCtrl.showToast(TimeZoomSettingActivity.this, getString(R.string.host_setting_success));
                    } else {
                        IoCtrl.showToast(TimeZoomSettingActivity.this, getString(R.string.host_setting_fail));
                    }
                    break;
            }
        }
    };

    @Override
    public void onConnect(P2p_Action_Response resp) {
        if (resp != null) {
            Bundle data = new Bundle();
            data.putString("did", resp.did);
            // The connect result becomes the message code; only 0 is handled by handler.
            Message msg = handler.obtainMessage(resp.ret_Connect);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onCmdIn(P2p_Action_Response resp) {
        if (resp != null) {
            Bundle data = new Bundle();
            data.putString("did", resp.did);
            data.putByteArray("resp", resp.ret_CmdIn.data);
            // The reply type becomes the message code, so replies other than 1140 fall through the
            // switch unhandled.
            Message msg = handler.obtainMessage(resp.ret_CmdIn.ioCtrlType[0]);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onCmdOut(P2p_Action_Response resp) {
    }

    @Override
    public void onLanSearch(ArrayList<LanSearchData> list) {
    }

    @Override
    public void onVideo(P2p_Action_Response resp) {
    }
}
