/*
 * Shows a camera's recorded events for one day as a list that loads more entries as the user
 * scrolls. Requests go out through the shared IpCamManager, and the command replies and connection
 * callbacks come back through the IpCamInterFace methods. Those callbacks are forwarded as
 * Messages to messageHandler. There the event-list reply adds entries to the static eventList and
 * decides whether to ask for an earlier time block or to sort, filter and display. Two fields
 * drive which hours are asked for next: pageIndex counts 4-hour blocks back from the end of
 * selectedDate, and intervalHours sets the block size. A month reply picks the latest day that has
 * recordings, and a picked date from SelectDayActivity restarts the same flow for that day.
 */
package com.misavan.hapseemate.ac;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.tutk.IOTC.AVIOCTRLDEFs.SAvEvent;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlListEventReq;
import com.tutk.IOTC.AVIOCTRLDEFs.STimeDay;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.adapter.old.RecordListAdapter;
import com.misavan.hapseemate.ui.adapter.old.SensorAdapter;
import com.misavan.hapseemate.ui.dialog.common.PasswordDialog;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.old.pulltorefresh.XListView;
import com.misavan.own.app.OWN;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.ByteUtil;
import com.misavan.own.box.DateUtil;
import com.misavan.own.box.BitUtil;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.mate.CameraMate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as the camera library's callback receiver in onResume, as the load-more
 * listener of the list view and as the play listener of the adapter, so every reply and scroll
 * event comes back into this one class.
 */
public class EventList00Activity extends AppCompatActivity implements View.OnClickListener,
        IpCamInterFace, RecordListAdapter.OnPlayRecordListener, XListView.XListViewListener {
    private LoadingDialog loadingDialog;
    private IpCamManager ipCamManager;
    private CameraMate camera = null;
    /**
     * Static together with eventList so the static getters at the end can read the displayed
     * events without an instance; both outlive this activity, which is why the list is cleared on
     * exit and before a fresh day is loaded.
     */
    private static RecordListAdapter eventAdapter;
    /**
     * Date string in the format DateUtil uses; its first seven characters are treated as the
     * year-month prefix when a day is rebuilt from the month reply.
     */
    public String selectedDate;
    private Calendar calendar;
    private XListView listView;
    /**
     * Every event gathered for selectedDate, duplicates excluded by their utctime bytes; the
     * adapter may be given this list or a filtered copy of it.
     */
    private static ArrayList<SAvEvent> eventList = new ArrayList<SAvEvent>();
    private TextView filterText;
    private PopupWindow filterPopup;
    private View popupView;
    private ListView filterListView;
    private SensorAdapter popupAdapter;
    private List<String> filterItems = new ArrayList<String>();
    /**
     * Day flags, one byte per day of the month, filled from the month reply or from the picker's
     * result and handed back to the picker so it can mark days.
     */
    private byte[] flagBits = new byte[32];
    /**
     * Block length in hours; 24 / intervalHours gives 6 blocks per day, the upper limit that
     * pageIndex is compared against before every further request.
     */
    private int intervalHours = 4;
    /**
     * Number of blocks counted back from 23:59:59 of selectedDate; 1 is the last four hours of the
     * day and 6 is the first four.
     */
    private int pageIndex = 0;
    /**
     * Current filter choice from the popup: 0 shows all events, 1 only events whose event field is
     * 1, and any other value only those whose event field is 0.
     */
    private int filterType = 0;
    private String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_list00_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Reset because onLoadMore and the reply handler step this value on from whatever block
        // the first request chose.
        pageIndex = 0;
        Intent intent = getIntent();
        if (intent != null) {
            this.deviceId = intent.getStringExtra("_did");
            // The host entry for "_did"; a null result makes the check below toast and close the
            // screen.
            camera = OWN.own().getHost(deviceId);
        }

        Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
        bar.setTitle("");
        setSupportActionBar(bar);

        bar.setNavigationIcon(R.mipmap.ibtn_back_title);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the shared static list before leaving, so a later visit does not start
                // with this day's events.
                clearEventsAndFinish();
            }
        });

        ipCamManager = IpCamManager.getInstance();
        // Both objects are needed by almost every method below, so the screen closes at once
        // rather than run without them.
        if (ipCamManager == null || camera == null) {
            IoCtrl.showToast(EventList00Activity.this, getString(R.string.init_fail));
            EventList00Activity.this.finish();
            return;
        }
        filterText = (TextView) findViewById(R.id.event_filter);
        popupView = View.inflate(this, R.layout.popwindowlayout, null);

        filterListView = (ListView) popupView.findViewById(R.id.lv_popwin_list);
        initFilterItems();
        filterText.setText(R.string.event_list00_all);
        ViewUtil.setDrawable(EventList00Activity.this, filterText, R.mipmap.sensor_list_drop_down);
        filterText.setOnClickListener(this);
        listView = (XListView) findViewById(R.id.ls_event);
        // Only scrolling to the end is used for loading; pulling down does not reload because each
        // block is fetched through onLoadMore or the reply handler.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(true);
        listView.setAutoLoadEnable(true);
        listView.setXListViewListener(this);
        listView.setRefreshTime(currentRefreshTime());
        eventAdapter = new RecordListAdapter(EventList00Activity.this, eventList);
        eventAdapter.setListener(this);
        listView.setAdapter(eventAdapter);
        this.selectedDate = DateUtil.today();
        // Cameras that report month flags are first asked which days have recordings, and the
        // month reply then chooses the day; other cameras start straight on today.
        if (camera.isSupportMonthFlag) {
            requestMonthEvents();
        } else {
            // Empties the static list left from an earlier visit so today's blocks do not merge
            // with another day's events.
            if (eventList.size() > 0) {
                eventList.clear();
                eventAdapter.setEvents(eventList);
            }
            loadingDialog = new LoadingDialog(this, getString(R.string.dialog_loading), false, 30);
            loadingDialog.show();
            // The dialog is closed in the reply handler once the event list is complete, or when
            // the connection drops or the login fails.
            requestEventsForDayFromStart(DateUtil.getDay(DateUtil.today()));
        }
    }

    /**
     * Shared by the toolbar's back arrow and the back key so both leave the same way.
     */
    private void clearEventsAndFinish() {
        if (eventList != null && eventList.size() > 0) {
            eventList.clear();
            eventAdapter.setEvents(eventList);
        }
        EventList00Activity.this.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        clearEventsAndFinish();
    }

    /**
     * Does nothing, apart from the feedback isHostReady gives, if the camera is not connected; no
     * dialog is shown in that case.
     */
    private void requestMonthEvents() {
        if (isHostReady(this, camera)) {
            loadingDialog = new LoadingDialog(this, getString(R.string.dialog_loading), false, 30);
            loadingDialog.show();
            // Calendar.MONTH is zero-based, so 1 is added to send the month as 1 to 12.
            byte[] data = IoCtrl.MonthRecordRequest.build(1,
                    DateUtil.toCalendar(selectedDate).get(Calendar.YEAR), DateUtil.toCalendar(selectedDate).get(
                            Calendar.MONTH) + 1, 0);
            // month record request
            CMD_Head cmdObj = new CMD_Head(deviceId, 0, 1287, data);
            // The reply arrives as command 1288 in messageHandler, which reads the day flags and
            // then requests events for the chosen day.
            ipCamManager.sendCmd(cmdObj);
        }
    }

    /**
     * Sets pageIndex for the first block and sends one event-list request for it; later blocks are
     * requested through requestMoreEventsForDay once pageIndex has been advanced.
     */
    public void requestEventsForDayFromStart(int day) {
        if (isHostReady(this, camera)) {
            if (selectedDate.equals(DateUtil.today())) {
                int currentHour = DateUtil.currentHour();
                // For today the first block is the one holding the current hour: at 14 o'clock
                // pageIndex = 6 - 14 / 4 = 6 - 3 = 3, so the window runs from 23:59:59 minus 12 h
                // plus 1 s = 12:00:00 up to 23:59:59 minus 8 h = 15:59:59.
                pageIndex = (int) 24 / intervalHours - currentHour / intervalHours;
                calendar = Calendar.getInstance();
                // Month is stored one-based by DateUtil, so 1 is taken off for Calendar;
                // milliseconds stay as they were when getInstance was called.
                calendar.set(DateUtil.getYear(selectedDate), DateUtil.getMonth(selectedDate) - 1, day, 23, 59, 59);
                // query the pageIndex-th block of hours counted back from the end of the day
                byte[] data = SMsgAVIoctrlListEventReq.parseConent(camera.ch, calendar.getTimeInMillis() - pageIndex * intervalHours * 3600 * 1000 + 1000,
                        calendar.getTimeInMillis() - ((pageIndex * intervalHours - 4) * 3600 * 1000), (byte) 0, (byte) 0);
                CMD_Head cmdObj = new CMD_Head(deviceId, 0, 792, data);
                ipCamManager.sendCmd(cmdObj);
            } else {
                // Any other day starts with its last block: pageIndex 1 gives 20:00:00 to
                // 23:59:59, and loading then walks back towards midnight.
                pageIndex = 1;
                calendar = Calendar.getInstance();
                calendar.set(DateUtil.getYear(selectedDate), DateUtil.getMonth(selectedDate) - 1, day, 23, 59, 59);
                // The largest product here is 6 * 4 * 3600 * 1000 = 86,400,000, which still fits
                // in an int, so the arithmetic done in int does not overflow before it is
                // subtracted from the long timestamp.
                byte[] data = SMsgAVIoctrlListEventReq.parseConent(camera.ch, calendar.getTimeInMillis() - pageIndex * intervalHours * 3600 * 1000 + 1000,
                        calendar.getTimeInMillis() - ((pageIndex * intervalHours - 4) * 3600 * 1000), (byte) 0, (byte) 0);
                CMD_Head cmdObj = new CMD_Head(deviceId, 0, 792, data);
                ipCamManager.sendCmd(cmdObj);
            }
        }
    }

    /**
     * Requests the block at the current pageIndex without changing it; callers raise pageIndex
     * first, so each call asks for the block four hours earlier than the previous one.
     */
    public void requestMoreEventsForDay(int day) {
        if (isHostReady(this, camera)) {
            // Both branches build the same window from pageIndex, so the result does not depend on
            // whether day matches selectedDate.
            if (DateUtil.getDay(selectedDate) == day) {
                int currentHour = DateUtil.currentHour();
                calendar = Calendar.getInstance();
                calendar.set(DateUtil.getYear(selectedDate), DateUtil.getMonth(selectedDate) - 1, day, 23, 59, 59);
                byte[] data = SMsgAVIoctrlListEventReq.parseConent(camera.ch, calendar.getTimeInMillis() - pageIndex * intervalHours * 3600 * 1000 + 1000,
                        calendar.getTimeInMillis() - ((pageIndex * intervalHours - 4) * 3600 * 1000), (byte) 0, (byte) 0);
                CMD_Head cmdObj = new CMD_Head(deviceId, 0, 792, data);
                ipCamManager.sendCmd(cmdObj);
            } else {
                calendar = Calendar.getInstance();
                calendar.set(DateUtil.getYear(selectedDate), DateUtil.getMonth(selectedDate) - 1, day, 23, 59, 59);
                byte[] data = SMsgAVIoctrlListEventReq.parseConent(camera.ch, calendar.getTimeInMillis() - pageIndex * intervalHours * 3600 * 1000 + 1000,
                        calendar.getTimeInMillis() - ((pageIndex * intervalHours - 4) * 3600 * 1000), (byte) 0, (byte) 0);
                CMD_Head cmdObj = new CMD_Head(deviceId, 0, 792, data);
                ipCamManager.sendCmd(cmdObj);
            }
        }
    }

    /**
     * The suffixes 0, 1 and 2 match the filterType values that showFilterPopup handles after it
     * parses the clicked row's tag as the type.
     */
    public void initFilterItems() {
        filterItems.add(getString(R.string.event_list00_all) + ",0");
        filterItems.add(getString(R.string.recode_alarm) + ",1");
        filterItems.add(getString(R.string.recode_plan) + ",2");
        popupAdapter = new SensorAdapter(this, filterItems, 1);
        filterListView.setAdapter(popupAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Points the shared manager's callbacks at this screen each time it comes to the front, so
        // replies reach messageHandler here.
        ipCamManager.setIpCamInterFace(this);
        if (listView != null)
            listView.setAutoLoadEnable(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_picker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuPicker) {
            // The day picker only opens while the camera is connected; otherwise isHostReady shows
            // a toast or the password dialog.
            if (isHostReady(this, camera)) {
                openDayPicker();
            }
        }
        return true;
    }

    private void openDayPicker() {
        Intent iPicker = new Intent(this, SelectDayActivity.class);
        // Passes the current day flags, and the picked day comes back as request code 200 in
        // onActivityResult.
        iPicker.putExtra("flag", flagBits);
        iPicker.putExtra("_did", deviceId);
        iPicker.putExtra("ch", -1);
        iPicker.putExtra("selday", selectedDate);
        iPicker.putExtra("type", 1);
        startActivityForResult(iPicker, 200);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the list from starting new block requests while the screen is hidden; onResume
        // turns auto-load on again.
        listView.setAutoLoadEnable(false);
        // A footer in STATE_LOADING means a block request is outstanding. Stepping pageIndex back makes
        // the next load-more ask for that same block again, since its reply may arrive while this
        // screen is not in front.
        if (listView.getFooterViewState() == XListView.STATE_LOADING) {
            pageIndex--;
            finishLoading();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 200) {
            if (data != null) {
                // Expects a "date" string extra whenever the result carries data; an empty date
                // leaves everything unchanged.
                if (!data.getExtras().getString("date").equals("")) {
                    String date = data.getExtras().getString("date");
                    byte[] flag = data.getByteArrayExtra("flag");
                    if (flag != null) {
                        // Copies exactly 32 bytes, so the returned flag array must be at least
                        // that long.
                        System.arraycopy(flag, 0, flagBits, 0, 32);
                    }

                    // Re-picking the day already shown keeps the list and the loading state as
                    // they are.
                    if (selectedDate.equals(date)) {
                        return;
                    }
                    // The new date is only taken over when a request can be sent; otherwise
                    // selectedDate keeps the old day and the list stays intact.
                    if (isHostReady(EventList00Activity.this, camera)) {
                        selectedDate = date;
                        // Loading may have been turned off when the previous day's blocks ran out,
                        // so it is turned back on for the new day.
                        listView.setAutoLoadEnable(true);
                        listView.setPullLoadEnable(true);
                        loadingDialog = new LoadingDialog(this, getString(R.string.dialog_loading), false, 30);
                        loadingDialog.show();
                        if (eventList.size() > 0) {
                            eventList.clear();
                            eventAdapter.setEvents(eventList);
                        }
                        requestEventsForDayFromStart(DateUtil.getDay(selectedDate));
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showFilterPopup() {
        // A new window is built on each opening around the same inflated popupView and
        // filterListView, so the rows and adapter are reused.
        filterPopup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        filterPopup.setFocusable(true);
        filterPopup.setOutsideTouchable(true);
        // A background drawable is set so that touches outside the popup can dismiss it.
        filterPopup.setBackgroundDrawable(new BitmapDrawable());
        int popoffset = filterText.getWidth();
        int pWidth = DateUtil.dpToPx(EventList00Activity.this, 150.0F);
        // Centres the 150 dp popup under the filter label: with a 300 px popup and a 100 px label
        // the x offset is -(300 - 100) / 2 = -100.
        filterPopup.showAsDropDown(filterText, -(pWidth - popoffset) / 2, 0);
        filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int pos, long arg3) {
                TextView textview = (TextView) view.findViewById(R.id.tv_sensor_name);
                filterText.setText(textview.getText().toString());
                if (filterPopup != null) {
                    filterPopup.dismiss();
                    // The row's tag text is parsed as the filter type, so a tag that is not an
                    // integer throws here.
                    int type = Integer.parseInt(textview.getTag().toString());
                    filterType = type;
                    if (type == 0) {
                        // The filter only changes what the adapter shows; eventList keeps every
                        // event so another choice can be applied without a new request.
                        if (eventList != null && eventList.size() > 0) {
                            eventAdapter.setEvents(eventList);
                        }
                    } else {
                        if (eventList != null && eventList.size() > 0) {
                            ArrayList<SAvEvent> eventTempList = new ArrayList<SAvEvent>();
                            for (SAvEvent eventss : eventList) {
                                if (type == 1) {
                                    if (eventss.event == 1) {
                                        eventTempList.add(eventss);
                                    }
                                } else {
                                    if (eventss.event == 0) {
                                        eventTempList.add(eventss);
                                    }
                                }
                            }
                            eventAdapter.setEvents(eventTempList);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onConnect(P2p_Action_Response arg0) {
        // Connection states arrive as msg.what with no payload, which is why the cases 0 to 3 in
        // messageHandler never read resp.
        if (arg0 != null) {
            String did = arg0.did;
            Bundle data = new Bundle();
            data.putString("did", did);
            data.putByteArray("resp", null);
            Message msg = messageHandler.obtainMessage();
            msg.what = arg0.ret_Connect;
            msg.setData(data);
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onCmdIn(P2p_Action_Response arg0) {
        if (arg0 != null) {
            // The first entry of ioCtrlType becomes msg.what, so the reply's command number
            // selects the case in messageHandler.
            Ret_Cmd cmd = arg0.ret_CmdIn;
            byte[] resp = cmd.data;
            int[] param = cmd.ioCtrlType;
            String did = arg0.did;
            Bundle data = new Bundle();
            data.putString("did", did);
            data.putByteArray("resp", resp);
            Message msg = messageHandler.obtainMessage();
            msg.what = param[0];
            msg.setData(data);
            // Hands the reply to messageHandler instead of handling it here, so list, dialog and
            // toast work all happens on that handler's thread.
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onCmdOut(P2p_Action_Response arg0) {
    }

    @Override
    public void onLanSearch(ArrayList<LanSearchData> arg0) {
    }

    @Override
    public void onVideo(P2p_Action_Response arg0) {
    }

    @Override
    public void onRefresh() {
        // Pull-down refresh is disabled in onCreate, so this only redraws the current rows.
        eventAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMore() {
        eventAdapter.notifyDataSetChanged();
        // Advances one block back in time while blocks remain; after the sixth block both loading
        // modes are turned off so the footer stops asking.
        if (pageIndex < (int) 24 / intervalHours) {
            pageIndex += 1;
            requestMoreEventsForDay(DateUtil.getDay(selectedDate));
        } else {
            listView.setAutoLoadEnable(false);
            listView.setPullLoadEnable(false);
        }
    }

    /**
     * Ends the footer's and header's loading states and stamps the time shown in the refresh
     * header.
     */
    private void finishLoading() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(currentRefreshTime());
    }

    private String currentRefreshTime() {
        // A fixed locale keeps the month-day and hour-minute digits in the same form whatever the
        // device language is.
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
                .format(new Date());
    }

    /**
     * Built with the no-argument constructor, so handleMessage runs on the looper of the thread
     * that creates the activity, no matter which thread the library calls back on.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            byte[] resp = data.getByteArray("resp");
            String did = data.getString("did");
            // Replies for a device the host list does not know are dropped, and so are replies
            // that do not belong to this screen's camera, since most cases act on the host found
            // by the message's did.
            CameraMate host = OWN.own().getHost(did);
            if (host != null) {
                switch (msg.what) {
                    // disconnected
                    case 0: {
                        // Only the camera shown here closes the dialog and rolls back an
                        // outstanding block; other hosts just have their state updated.
                        host.online = CameraMate.DEV_DISCONNECT;
                        if (did.equals(deviceId)) {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            listView.setAutoLoadEnable(false);
                            // As in onPause, stepping pageIndex back makes the next load-more ask
                            // again for the block whose reply was lost.
                            if (listView.getFooterViewState() == XListView.STATE_LOADING) {
                                pageIndex--;
                                finishLoading();
                            }
                            IoCtrl.showToast(EventList00Activity.this, getString(R.string.connstus_disconnect));
                        }
                    }
                    break;
                    // connecting
                    case 1: {
                        host.online = CameraMate.DEV_CONNECTING;
                    }
                    break;
                    // connected, send login
                    case 2: {
                        // The state stays at connecting until the login reply (case 16) reports
                        // success.
                        host.online = CameraMate.DEV_CONNECTING;
                        if (!host.isShareDevice) {
                            // Sends the stored password, encrypted with the user ID for owned
                            // cameras and with 0 for shared ones, as command 16; the answer comes
                            // back in case 16 below.
                            CMD_Head cmdObj = new CMD_Head(did, 0, 16, IoCtrl.CryptoHelper.encrypt(
                                    host.pw.getBytes(), OWN.own().getUserID()));
                            ipCamManager.sendCmd(cmdObj);
                        } else {
                            CMD_Head cmdObj = new CMD_Head(did, 0, 16, IoCtrl.CryptoHelper.encrypt(
                                    host.pw.getBytes(), 0));
                            ipCamManager.sendCmd(cmdObj);
                        }
                    }
                    break;
                    // wrong password
                    case 3: {
                        host.online = CameraMate.DEV_PWD_WRONG;
                        IoCtrl.showToast(EventList00Activity.this, getString(R.string.connstus_wrong_password));
                    }
                    break;
                    // event list response
                    case 793: {
                        // Replies shorter than the 16-byte header are ignored apart from the
                        // redraw at the end. In the header, the int at offset 4 is total, the int
                        // at 8 is count, byte 12 is index and byte 13 is endflg; event records of
                        // SAvEvent.getTotalSize() bytes each start at offset 16.
                        if (resp.length >= 16) {
                            ByteUtil.readInt(resp, 0);
                            int total = ByteUtil.readInt(resp, 4);
                            byte index = resp[12];
                            byte endflg = resp[13];
                            int count = ByteUtil.readInt(resp, 8);
                            Log.i("BelsaTo", "total:" + total + "--count:" + count + "--endflg:" + endflg);
                            int repeatnum = 0;
                            if (count > 0) {
                                byte[] rdata = new byte[SAvEvent.getTotalSize()];
                                // The loop stops at count records or at the last record that fits
                                // completely in resp, whichever comes first, so a count larger
                                // than the payload never reads past the array.
                                for (int i = 0; i < count && SAvEvent.getTotalSize() * (i + 1) + 16 <= resp.length; i++) {
                                    if (SAvEvent.getTotalSize() * (i + 1) + 16 <= resp.length) {
                                        System.arraycopy(resp, i * SAvEvent.getTotalSize() + 16, rdata, 0, SAvEvent.getTotalSize());
                                        SAvEvent eventItem = new SAvEvent(rdata);
                                        STimeDay stime = new STimeDay(eventItem.utctime);
                                        // && binds tighter than ||, so an event is kept when it
                                        // falls on selectedDate at or after hour 24 - pageIndex *
                                        // 4 (hour 12 or later at pageIndex 3), or when its year is
                                        // 1970, whatever its day.
                                        if (stime.hour >= (int) 24 - pageIndex * intervalHours && stime.day == DateUtil.getDay(selectedDate) || stime.year == 1970) {
                                            boolean isRepeat = false;
                                            for (SAvEvent oldEvents : eventList) {
                                                // Two events count as the same when their utctime
                                                // byte arrays are equal; repeats are counted and not
                                                // added again.
                                                if (Arrays.equals(oldEvents.utctime, eventItem.utctime)) {
                                                    repeatnum++;
                                                    isRepeat = true;
                                                    break;
                                                }
                                            }
                                            if (!isRepeat) {
                                                eventList.add(eventItem);
                                            }
                                        }
                                    }
                                }
                            }
                            // count includes records skipped by the hour check, so realcount can
                            // be above zero even when nothing new was added.
                            int realcount = count - repeatnum;

                            // Fewer than 8 events on hand: the next earlier block is requested at
                            // once, until all 6 blocks have been asked for. Only then, and only on
                            // an endflg of 1, is the list sorted and shown, and loading is
                            // switched off either way.
                            if (eventList.size() < 8) {
                                if (pageIndex < (int) 24 / intervalHours) {
                                    pageIndex++;
                                    requestMoreEventsForDay(DateUtil.getDay(selectedDate));
                                } else {
                                    if (eventList.size() == 0) {
                                        IoCtrl.showToast(EventList00Activity.this, getString(R.string.recode_no_recode_files));
                                    }
                                    if (endflg == 1) {
                                        if (loadingDialog != null && loadingDialog.isShowing()) {
                                            loadingDialog.dismiss();
                                            loadingDialog = null;
                                        }
                                        Collections.sort(eventList, new EventTimeComparator());
                                        if (filterType == 0) {
                                            if (eventList != null && eventList.size() > 0) {
                                                eventAdapter.setEvents(eventList);
                                            }
                                        } else {
                                            if (eventList != null && eventList.size() > 0) {
                                                ArrayList<SAvEvent> eventTempList = new ArrayList<SAvEvent>();
                                                for (SAvEvent eventss : eventList) {
                                                    if (filterType == 1) {
                                                        if (eventss.event == 1) {
                                                            eventTempList.add(eventss);
                                                        }
                                                    } else {
                                                        if (eventss.event == 0) {
                                                            eventTempList.add(eventss);
                                                        }
                                                    }
                                                }
                                                eventAdapter.setEvents(eventTempList);
                                            }
                                        }
                                    }
                                    finishLoading();
                                    listView.setAutoLoadEnable(false);
                                    listView.setPullLoadEnable(false);
                                }
                            } else {
                                // With 8 or more events, only a reply that has realcount above
                                // zero and endflg 1 sorts and shows the list. With any other
                                // endflg there is no adapter update apart from the redraw below.
                                if (realcount > 0) {
                                    if (endflg == 1) {
                                        Collections.sort(eventList, new EventTimeComparator());
                                        if (filterType == 0) {
                                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                                loadingDialog.dismiss();
                                                loadingDialog = null;
                                            }
                                            if (eventList != null && eventList.size() > 0) {
                                                eventAdapter.setEvents(eventList);
                                            }
                                            finishLoading();
                                        } else {
                                            if (eventList != null && eventList.size() > 0) {
                                                ArrayList<SAvEvent> eventTempList = new ArrayList<SAvEvent>();
                                                for (SAvEvent eventss : eventList) {
                                                    if (filterType == 1) {
                                                        if (eventss.event == 1) {
                                                            eventTempList.add(eventss);
                                                        }
                                                    } else {
                                                        if (eventss.event == 0) {
                                                            eventTempList.add(eventss);
                                                        }
                                                    }
                                                }
                                                // With a type filter active, fewer than 8 matching
                                                // events keeps fetching earlier blocks, so the
                                                // filtered list also tries to fill a screen before
                                                // loading stops.
                                                if (eventTempList.size() < 8) {
                                                    if (pageIndex < (int) 24 / intervalHours) {
                                                        pageIndex++;
                                                        requestMoreEventsForDay(DateUtil.getDay(selectedDate));
                                                    } else {
                                                        if (loadingDialog != null && loadingDialog.isShowing()) {
                                                            loadingDialog.dismiss();
                                                            loadingDialog = null;
                                                        }

                                                        eventAdapter.setEvents(eventTempList);
                                                        finishLoading();
                                                        listView.setAutoLoadEnable(false);
                                                        listView.setPullLoadEnable(false);
                                                    }
                                                } else {
                                                    if (loadingDialog != null && loadingDialog.isShowing()) {
                                                        loadingDialog.dismiss();
                                                        loadingDialog = null;
                                                    }
                                                    eventAdapter.setEvents(eventTempList);
                                                    finishLoading();
                                                }
                                            }
                                        }
                                    }
                                    Log.i("BelsaTo", "单次有数据停止刷新");
                                } else {
                                    // With nothing new in this reply, the next earlier block is
                                    // asked for; once the sixth block is reached the list is
                                    // sorted, shown and loading is switched off.
                                    if (pageIndex < (int) 24 / intervalHours) {
                                        pageIndex++;
                                        requestMoreEventsForDay(DateUtil.getDay(selectedDate));
                                    } else {
                                        if (endflg == 1) {
                                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                                loadingDialog.dismiss();
                                                loadingDialog = null;
                                            }
                                            Collections.sort(eventList, new EventTimeComparator());
                                            if (filterType == 0) {
                                                if (eventList != null && eventList.size() > 0) {
                                                    eventAdapter.setEvents(eventList);
                                                }
                                            } else {
                                                if (eventList != null && eventList.size() > 0) {
                                                    ArrayList<SAvEvent> eventTempList = new ArrayList<SAvEvent>();
                                                    for (SAvEvent eventss : eventList) {
                                                        if (filterType == 1) {
                                                            if (eventss.event == 1) {
                                                                eventTempList.add(eventss);
                                                            }
                                                        } else {
                                                            if (eventss.event == 0) {
                                                                eventTempList.add(eventss);
                                                            }
                                                        }
                                                    }
                                                    eventAdapter.setEvents(eventTempList);
                                                }
                                            }
                                        }
                                        finishLoading();
                                        listView.setAutoLoadEnable(false);
                                        listView.setPullLoadEnable(false);
                                    }
                                }
                            }
                        } else {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                        }
                        // Redraws after every event reply, including the short replies skipped by
                        // the length check.
                        eventAdapter.notifyDataSetChanged();
                    }
                    break;
                    // month record response: one flag byte per day
                    case 1288: {
                        try {
                            // Only as many flag bytes as the selected month has days are copied,
                            // starting after the first 4 bytes of the reply; a reply that is too
                            // short or null is caught below.
                            int count = DateUtil.daysInMonth(selectedDate);
                            System.arraycopy(resp, 4, flagBits, 0, count);
                            String monthstr = BitUtil.toBitString(flagBits);
                            Log.i("BelsaTo", "monthstr:" + monthstr);
                            // The position of the last '1' in the bit string, plus one, is taken
                            // as the day: a string whose last '1' sits at index 4 gives day 5, and
                            // no '1' gives 0.
                            int maxday = monthstr.lastIndexOf("1") + 1;
                            if (maxday > 0) {
                                if (eventList.size() > 0) {
                                    eventList.clear();
                                    eventAdapter.setEvents(eventList);
                                }
                                // Keeps the year-month prefix of selectedDate and appends the
                                // chosen day as two digits, so day 5 becomes "-05".
                                selectedDate = String.format("%s-%02d",
                                        selectedDate.substring(0, 7), maxday);
                                // The loading dialog from requestMonthEvents stays open and is
                                // closed by the event-list reply for that day.
                                requestEventsForDayFromStart(maxday);
                            } else {
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                IoCtrl.showToast(EventList00Activity.this, getString(R.string.recode_no_recodes));
                            }
                            eventAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                        }
                    }
                    break;
                    // login response
                    case 16: {
                        // An int of 0 at offset 0 means success; 3 means the camera reports too
                        // many connections, and every other value is treated as a wrong password.
                        int result = ByteUtil.readInt(resp, 0);
                        if (result == 0) {
                            if (host.isWrongPwd) {
                                host.isWrongPwd = false;
                                // After a failed login that is now fixed, the corrected password
                                // is saved with the device key.
                                Device.onKey(host.id, host.pw);
                            }
                            host.online = CameraMate.DEV_CONNECTED;
                            // Byte 11 and the bits of byte 8 switch capabilities on; all but the
                            // last two flags are only ever set to true here, and those two are
                            // reassigned on every login.
                            if (resp[11] == (byte) 0x01)
                                host.isSupportMonthFlag = true;
                            if ((resp[8] & 0x01) == 0x01)
                                host.isSupportPlanFlag = true;
                            if ((resp[8] & 0x02) == 0x02)
                                host.isResetFlag = true;
                            if ((resp[8] & 0x04) == 0x04)
                                host.isRulerViewFlag = true;
                            if ((resp[8] & 0x08) == 0x08)
                                host.isCloudRecordFlag = true;
                            if ((resp[8] & 0x10) == 0x10)
                                host.isLEDTime = true;
                            host.isLEDView = (resp[8] & 0x20) == 0x20;
                            host.isMobPush = (resp[8] & 0x40) == 0x40;
                            if (did.equals(deviceId)) {
                                IoCtrl.showToast(EventList00Activity.this, getString(R.string.connstus_connected));
                            }
                            // Re-enables auto-load, which a disconnect or onPause had turned off.
                            listView.setAutoLoadEnable(true);
                        } else {
                            if (result == 3) {
                                host.online = CameraMate.DEV_OVER_NUMBER;
                            } else {
                                host.isWrongPwd = true;
                                host.online = CameraMate.DEV_PWD_WRONG;
                                // Disconnects on a wrong password so the camera is not left half
                                // logged in; isHostReady later offers a password dialog for this
                                // state.
                                ipCamManager.disConnect(host.did);
                            }
                            if (did.equals(deviceId)) {
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                if (result == 3) {
                                    IoCtrl.showToast(EventList00Activity.this, getString(R.string.connstus_max_number));
                                } else {
                                    IoCtrl.showToast(EventList00Activity.this, getString(R.string.connstus_wrong_password));
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
    };

    // Sorts events newest first
    public class EventTimeComparator implements Comparator {
        /**
         * Scratch fields reused on each compare call, so one comparator instance must not be used
         * by two sorts at once.
         */
        SAvEvent first = null;
        SAvEvent second = null;
        STimeDay s1 = null;
        STimeDay s2 = null;

        @Override
        public int compare(Object arg0, Object arg1) {
            first = (SAvEvent) arg0;
            second = (SAvEvent) arg1;
            s1 = new STimeDay(first.utctime);
            s2 = new STimeDay(second.utctime);
            // Arguments are reversed in Long.compare, so later timestamps sort first.
            return Long.compare(s2.getTimeInMillis(), s1.getTimeInMillis());
        }
    }

    /**
     * Returns true only for a connected camera. Each other known state gets feedback instead (a
     * toast, or a password dialog for a wrong password), and the result is false, so callers just
     * skip their request.
     */
    public boolean isHostReady(Context ctx, final CameraMate contact) {
        if (contact == null) return false;
        if (contact.online == CameraMate.DEV_CONNECTED) {
            return true;
        } else if (contact.online == CameraMate.DEV_CONNECTING) {
            IoCtrl.showToast(ctx, ctx.getString(R.string.connstus_connecting));
        } else if (contact.online == CameraMate.DEV_PWD_WRONG) {
            final PasswordDialog pd = new PasswordDialog();
            pd.show(ctx, ctx.getString(R.string.host_input_correct_pwd), ctx.getString(R.string.cancel), ctx.getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pd.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pd.dismiss();
                    String p = pd.getPassword();
                    // The new password is stored on the host and a connect is started; the login
                    // then runs through cases 2 and 16 of messageHandler.
                    contact.pw = p;
                    ipCamManager.connect(contact.did, contact.pw);
                }
            });
        } else if (contact.online == CameraMate.DEV_DISCONNECT) {
            IoCtrl.showToast(ctx, ctx.getString(R.string.connstus_disconnect));
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.event_filter:
                // Opens the popup only when none is showing, so repeated taps do not stack
                // windows.
                if (filterPopup == null || !filterPopup.isShowing()) {
                    showFilterPopup();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayRecord(byte[] utctime, int position) {
        if (isHostReady(EventList00Activity.this, camera)) {
            if (eventList.size() > 0) {
                // position indexes the adapter's current list, which may be filtered, so the event
                // type is read from that list and not from eventList.
                if (eventAdapter.getEvents() != null && eventAdapter.getEvents().size() > position) {
                    Intent intent = new Intent(EventList00Activity.this,
                            PlayRecordActivity.class);
                    Bundle data = new Bundle();
                    data.putString("did", deviceId);
                    SAvEvent item = eventAdapter.getEvents().get(position);
                    // Sends the clicked row's utctime from the adapter callback together with its
                    // position and event type to the playback screen.
                    data.putByteArray("time", utctime);
                    data.putInt("index", position);
                    data.putInt("eventtype", item.event);
                    intent.putExtras(data);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Reads the adapter's current, possibly filtered, list; a position past the end or an empty or
     * missing list gives null.
     */
    public static byte[] getEventUtcTime(int position) {
        if (eventAdapter != null) {
            if (eventAdapter.getEvents() != null) {
                if (eventAdapter.getEvents().size() > 0) {
                    if (position > eventAdapter.getEvents().size() - 1) return null;
                    SAvEvent item = eventAdapter.getEvents().get(position);
                    if (item != null) return item.utctime;
                }
            }
        }
        return null;
    }

    /**
     * Gives 0 when no event exists at position, the same value a real event whose type is 0
     * returns.
     */
    public static byte getEventType(int position) {
        if (eventAdapter != null) {
            if (eventAdapter.getEvents() != null) {
                if (eventAdapter.getEvents().size() > 0) {
                    if (position > eventAdapter.getEvents().size() - 1) return 0;
                    SAvEvent item = eventAdapter.getEvents().get(position);
                    if (item != null) return item.event;
                }
            }
        }
        return 0;
    }

    /**
     * Counts the events the adapter is showing now, so with a type filter active this can be fewer
     * than eventList holds.
     */
    public static int getEventCount() {
        if (eventAdapter != null) {
            if (eventAdapter.getEvents() != null) {
                if (eventAdapter.getEvents().size() > 0) {
                    return eventAdapter.getEvents().size();
                }
            }
        }
        return 0;
    }
}
