/*
 * Shows a month calendar of per-day recording flags for one camera, lets the user move between
 * months, and returns the tapped day to the caller through setResult. The device id, channel,
 * record type, starting day, initial flag bytes and a cloud switch arrive as intent extras. On
 * each month change the flags are refreshed in one of three ways: from the cloud manager, from a
 * 1287 query to the device whose 1288 reply reaches the handler, or by keeping the bytes already
 * held. IpCamManager callbacks are taken only while the activity is resumed. They are repackaged
 * as Messages so that one handler switch updates connection state and capability flags.
 * monthOffset, year, month, currentCalendar and flagBytes are shared by the step buttons, the
 * month picker and the handler, so they must stay in step.
 */
package com.misavan.hapseemate.ac;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.dialog.common.PasswordDialog;
import com.misavan.hapseemate.ui.dialog.common.TimePickerDialog;
import com.misavan.hapseemate.ui.old.MyCalendar;
import com.misavan.own.app.OWN;
import com.misavan.own.box.BitUtil;
import com.misavan.own.box.ByteUtil;
import com.misavan.own.box.DateUtil;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.LocaleUtil;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.mate.CameraMate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as its own click listener for the month row, as the receiver of IpCamManager callbacks and
 * as the listener for days tapped in MyCalendar.
 */
public class SelectDayActivity extends AppCompatActivity implements OnClickListener, IpCamInterFace, MyCalendar.OnDaySelectListener {
    private IpCamManager ipCamManager;

    private TextView nextMonthButton;
    private TextView monthView;
    private TextView yearView;
    private TextView sunView;
    private TextView monView;
    private TextView tueView;
    private TextView wenView;
    private TextView thuView;
    private TextView friView;
    private TextView satView;
    private TextView previewMonthButton;

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000; dividing the difference of two parsed dates by this gives
     * whole days.
     */
    private long dayMillis = 1000 * 60 * 60 * 24; // 一天的毫秒数。
    private LinearLayout calendarContainer;
    private int year;
    private int month;
    private MyCalendar calendar;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat yearFormat;
    private SimpleDateFormat dayFormat;
    /**
     * Held as yyyy-MM-dd, so the fixed substrings 0-4 and 5-7 read its year and month.
     */
    private String today;
    /**
     * Months between the current month and the shown one, always zero or negative: 0 is this
     * month, -3 is three months back. Its negation is the index of the shown month in
     * monthOptions.
     */
    private int monthOffset = 0;
    private Calendar currentCalendar;
    /**
     * Recording flags for the shown month. They start from the intent, are replaced by a 1288
     * reply or a cloud lookup, and are handed back in the result.
     */
    private byte[] flagBytes;
    private String deviceId;
    private int channel;
    private LoadingDialog loadingDialog;
    private String selectedDay = "";
    private int recordType;
    private boolean isCloud = false;
    private CameraMate host;
    private TextView titleView;
    LinearLayout monthFlagLayout;
    LinearLayout monthLayout;

    /**
     * yyyy-MM strings, newest first; index i is i months before the current month.
     */
    private ArrayList<String> monthOptions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_day);
        ipCamManager = IpCamManager.getInstance();
        // On failure only the toast is shown and onCreate returns before the intent is read or any
        // view is built.
        if (ipCamManager == null) {
            IoCtrl.showToast(this, getString(R.string.init_fail));
            return;
        }
        Intent intent = getIntent();
        if (intent != null) {
            flagBytes = intent.getByteArrayExtra("flag");
            deviceId = intent.getStringExtra("_did");
            channel = intent.getIntExtra("ch", 0);
            selectedDay = intent.getStringExtra("selday");
            recordType = intent.getIntExtra("type", 0);
            isCloud = intent.getBooleanExtra("iscloudflag", false);
            host = OWN.own().getHost(deviceId);
        }

        // The device must already be known to OWN under the passed id, otherwise the screen closes
        // at once.
        if (host == null) {
            finish();
            return;
        }
        // Must come after the intent is read, because isCloud decides how many months the list
        // holds.
        initMonthOptions();

        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // today is fixed when the screen is created and is the reference for every future-day and
        // month-offset check.
        today = dateFormat.format(new Date());
        yearFormat = new SimpleDateFormat("yyyy");
        dayFormat = new SimpleDateFormat("dd");

        initViews();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        titleView = findViewById(R.id.tv_toolbar_title);
        assert titleView != null;
        titleView.setText(R.string.select_day);
        calendarContainer = (LinearLayout) findViewById(R.id.ll);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        previewMonthButton = (TextView) findViewById(R.id.ibtn_preview_month);
        nextMonthButton = (TextView) findViewById(R.id.ibtn_next_month);
        yearView = (TextView) findViewById(R.id.tv_year);
        monthView = (TextView) findViewById(R.id.tv_month);
        monthFlagLayout = (LinearLayout) findViewById(R.id.ll_nt);
        // The month flag row is hidden only for a local device that lacks month flag support.
        if (!host.isSupportMonthFlag && !isCloud) {
            monthFlagLayout.setVisibility(View.GONE);
        } else {
            monthFlagLayout.setVisibility(View.VISIBLE);
        }
        // Weekday headers use size 10 for languages LocaleUtil marks as special, 13 otherwise.
        int textSize = LocaleUtil.isSpecialLanguage() ? 10 : 13;
        sunView = (TextView) findViewById(R.id.tv_sun);
        monView = (TextView) findViewById(R.id.tv_mon);
        tueView = (TextView) findViewById(R.id.tv_tue);
        wenView = (TextView) findViewById(R.id.tv_wen);
        thuView = (TextView) findViewById(R.id.tv_thu);
        friView = (TextView) findViewById(R.id.tv_fri);
        satView = (TextView) findViewById(R.id.tv_sat);
        sunView.setTextSize(textSize);
        monView.setTextSize(textSize);
        tueView.setTextSize(textSize);
        wenView.setTextSize(textSize);
        thuView.setTextSize(textSize);
        friView.setTextSize(textSize);
        satView.setTextSize(textSize);
        monthLayout = (LinearLayout) findViewById(R.id.ll_month);
        monthLayout.setOnClickListener(this);
        // 显示所选日期的年份和月份。
        Calendar calendar = Calendar.getInstance();
        // Noon on the selected day; DateUtil gives a 1-based month, hence the -1 for Calendar.
        calendar.set(DateUtil.getYear(selectedDay), DateUtil.getMonth(selectedDay) - 1, DateUtil.getDay(selectedDay), 12, 0,
                0);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1; // java的月份是从0开始算的
        // The month label carries a leading hyphen and zero padding, so month 3 reads "-03"; the
        // month queries strip the hyphen with substring(1) and parse the rest.
        if (month == 0) {
            monthView.setText("-12");
            yearView.setText(String.valueOf(year - 1));
        } else if (month < 10) {
            monthView.setText("-0" + month);
            yearView.setText(String.valueOf(year));
        } else {
            monthView.setText("-" + String.valueOf(month));
            yearView.setText(String.valueOf(year));
        }
        currentCalendar = calendar;

        // Example: a shown month 3 in the year before a current month 5 gives year1 = -1 and
        // monthOffset = -1 × 12 + (3 - 5) = -14.
        int year1 = year - (Integer.parseInt(today.substring(0, 4)));
        monthOffset = year1 * 12 + (month - Integer.parseInt(today.substring(5, 7)));
        Log.i("BelsaTo", "selindex:" + monthOffset);
        // Both arrows share one listener class; the step value picks the direction.
        previewMonthButton.setOnClickListener(new MonthStepClickListener(-1));
        nextMonthButton.setOnClickListener(new MonthStepClickListener(1));

        initCalendar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity receives device callbacks only between onResume and onPause; replies that
        // arrive while paused never reach this handler.
        ipCamManager.setIpCamInterFace(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ipCamManager.setIpCamInterFace(null);
    }

    private void initCalendar() {
        calendar = new MyCalendar(this);
        // Month flag support is passed as true for cloud recordings, otherwise it comes from the
        // device.
        calendar.setFlag(flagBytes, selectedDay, isCloud ? true : host.isSupportMonthFlag);
        calendar.setOnDaySelectListener(this);
        calendarContainer.addView(calendar);
    }

    @Override
    public void onDaySelected(View v, final String dateString) {
        // Local recordings need a connected device; checkConnected shows a toast or a password
        // prompt and the tap is dropped.
        if (!isCloud && !checkConnected(this, host))
            return;

        // date is the text before the last hyphen and day the suffix after it; a suffix of "0" is
        // treated below as a day without recordings.
        String date = dateString.substring(0, dateString.lastIndexOf("-"));
        String day = dateString.substring(dateString.lastIndexOf("-") + 1,
                dateString.length()); // 日

        // Without month flags, future days are refused silently. With flags, a future day or a "0"
        // suffix is refused with a toast.
        if (!host.isSupportMonthFlag && !isCloud) {

            long selectTime = DateUtil.parseDate(dateString)
                    .getTime();
            long nowTime = DateUtil.parseDate(today).getTime();
            if (selectTime > (nowTime))
                return;
        } else {
            try {
                long selectTime = dateFormat.parse(date)
                        .getTime();
                long nowTime = dateFormat.parse(today).getTime();
                if (selectTime > (nowTime) || day.equals("0")) {
                    IoCtrl.showToast(this, getString(R.string.recode_no_recode_files));
                    return;
                } else {
                    // Whole days from today to date; a date three days earlier gives (-3 ×
                    // dayMillis) / dayMillis = -3.
                    long ago = (dateFormat.parse(date)
                            .getTime() - dateFormat.parse(today)
                            .getTime())
                            / dayMillis;// 天
                    if (ago > 90) {
                        return;
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // The tapped cell is painted white on red just before the screen closes.
        TextView checkedDay = (TextView) v.findViewById(R.id.tv_calendar_day);
        checkedDay.setTextColor(getResources().getColor(R.color.white));
        checkedDay.setBackgroundColor(getResources().getColor(R.color.red_old));

        // The result carries the date part of the tapped string together with the flags currently
        // held.
        Bundle b = new Bundle();
        b.putString("date", date);
        b.putByteArray("flag", flagBytes);
        Intent intent = new Intent();
        intent.putExtras(b);

        this.setResult(RESULT_OK, intent);
        SelectDayActivity.this.finish();
    }

    @Override
    public void onCmdOut(P2p_Action_Response arg0) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AudioManager am;
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume keys change the music stream and show the system volume bar.
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_BACK:
                Bundle b = new Bundle();
                b.putString("date", "");
                Intent intent = new Intent();
                intent.putExtras(b);

                this.setResult(RESULT_OK, intent);
                SelectDayActivity.this.finish();
                break;
        }
        return true;
    }

    /**
     * Created with the activity, so messages run on the thread that built it. Both onConnect and
     * onCmdIn post here, so connection codes and command types share this one switch. host is
     * looked up from the message's did and may be a different device from deviceId.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            byte[] data = b.getByteArray("resp");
            String did = b.getString("did");
            CameraMate host = OWN.own().getHost(did);
            if (host == null) {
                return;
            }
            switch (msg.what) {
                // Codes 0, 1 and 3 only map to a connection state for that device.
                case 0:
                    host.online = CameraMate.DEV_DISCONNECT;
                    break;
                case 1:
                    host.online = CameraMate.DEV_CONNECTING;
                    break;
                // Code 2 keeps the state at connecting and sends command 16 carrying the password
                // encrypted with the user ID; the device's 16 reply is handled in the next case.
                case 2: {
                    host.online = CameraMate.DEV_CONNECTING;
                    CMD_Head cmd = new CMD_Head(did, 0,
                            16,
                            IoCtrl.CryptoHelper.encrypt(host.pw.getBytes(), OWN.own().getUserID()));
                    ipCamManager.sendCmd(cmd);
                    break;
                }
                case 16: {
                    // The reply starts with a 4-byte status: 0 means connected, 3 means too many
                    // users, and any other value is a wrong password that also drops the link.
                    if (data == null || data.length < 4)
                        break;
                    int t = ByteUtil.bytesToInt(data, 0); // 连接状态
                    if (t == 0) {
                        host.online = CameraMate.DEV_CONNECTED;
                        // A login that succeeds after a wrong password stores the now-working
                        // password through Device.onKey.
                        if (host.isWrongPwd) {
                            host.isWrongPwd = false;
                            Device.onKey(host.id, host.pw);
                        }
                        // Byte 11 equal to 1 marks month flag support, and byte 8 is a bit set for
                        // the other capabilities. The flags for bits 0x1 to 0x10 and byte 11 are
                        // only ever set true here, while isLEDView and isMobPush follow their bits
                        // on every reply.
                        if (data.length > 11 && data[11] == 1) {
                            host.isSupportMonthFlag = true;
                        }
                        if (data.length > 8) {
                            if ((data[8] & 0x1) == 0x1) {
                                host.isSupportPlanFlag = true;
                            }
                            if ((data[8] & 0x2) == 0x2) {
                                host.isResetFlag = true;
                            }
                            if ((data[8] & 0x4) == 0x4) {
                                host.isRulerViewFlag = true;
                            }
                            if ((data[8] & 0x8) == 0x8) {
                                host.isCloudRecordFlag = true;
                            }
                            if ((data[8] & 0x10) == 0x10) {
                                host.isLEDTime = true;
                            }
                            host.isLEDView = (data[8] & 0x20) == 0x20;
                            host.isMobPush = (data[8] & 0x40) == 0x40;
                        }
                        // On success the dialog is dismissed and nulled here, so the block below
                        // shows its toast only for status 3 or a wrong password.
                        if (did.equals(deviceId)
                                && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            IoCtrl.showToast(
                                    SelectDayActivity.this,
                                    getString(R.string.connstus_connected));
                        }
                    } else if (t == 3) {
                        host.online = CameraMate.DEV_OVER_NUMBER;
                    } else {
                        host.isWrongPwd = true;
                        host.online = CameraMate.DEV_PWD_WRONG;
                        ipCamManager.disConnect(host.did);
                    }
                    if (did.equals(deviceId)
                            && loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        if (t == 3)
                            IoCtrl.showToast(SelectDayActivity.this,
                                    getString(R.string.connstus_max_number));
                        else
                            IoCtrl.showToast(SelectDayActivity.this,
                                    getString(R.string.connstus_wrong_password));
                    }
                    break;
                }
                case 3:
                    host.online = CameraMate.DEV_PWD_WRONG;
                    IoCtrl.showToast(SelectDayActivity.this, getString(R.string.connstus_wrong_password));
                    break;
                // Reply to the 1287 month query. Example: a 30-day month with a 36-byte reply
                // copies min(min(30, 32), 32) = 30 bytes, starting after the 4-byte header. A null
                // reply or one of 4 bytes or fewer leaves all 32 bytes zero.
                case 1288: {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    // The loading dialog is closed even when there is no month to draw.
                    if (currentCalendar == null)
                        break;
                    int days = currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    flagBytes = new byte[32];
                    int count = data == null ? 0 : Math.min(Math.min(days, flagBytes.length), data.length - 4);
                    if (count > 0) {
                        System.arraycopy(data, 4, flagBytes, 0, count);
                    }
                    String s = BitUtil.toFlagString(flagBytes);
                    // A flag string with no '1' means the month has no recordings; the calendar is
                    // still redrawn with the empty flags.
                    if (s.lastIndexOf("1") < 0) {
                        IoCtrl.showToast(SelectDayActivity.this, getString(R.string.recode_no_recodes));
                    }
                    calendar.showMonth(currentCalendar, flagBytes);
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void onConnect(P2p_Action_Response Resp) {
        // Connection events carry no payload, so resp is null and only did and the connect code
        // travel to the handler.
        if (Resp != null) {
            String did = Resp.did;
            byte[] data = null;
            Bundle b = new Bundle();
            b.putString("did", did);
            b.putByteArray("resp", data);
            Message msg = handler.obtainMessage();
            msg.what = Resp.ret_Connect;
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onCmdIn(P2p_Action_Response Resp) {
        // The first ioCtrlType becomes the message code and the raw reply bytes travel with it.
        if (Resp != null) {
            Ret_Cmd cmdIn = Resp.ret_CmdIn;
            byte[] data = cmdIn.data;
            int[] type = cmdIn.ioCtrlType;
            String did = Resp.did;
            Bundle b = new Bundle();
            b.putString("did", did);
            b.putByteArray("resp", data);
            Message msg = handler.obtainMessage();
            msg.what = type[0];
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onVideo(P2p_Action_Response Resp) {
    }

    @Override
    public void onLanSearch(ArrayList<LanSearchData> arg0) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_month:
                if (!isCloud && !checkConnected(this, host))
                    return;
                // The picker lists monthOptions and opens at index -monthOffset, the month now
                // shown.
                TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnSelectListener() {
                    @Override
                    public void onOptionsSelect(int op1, int op2, int op3, View v) {
                        // op1 is the chosen index, and picking the month already shown does
                        // nothing. Otherwise monthOffset becomes -op1, and year and month are read
                        // from the yyyy-MM text.
                        if (op1 == (0 - monthOffset))
                            return;
                        final String monthStr = monthOptions.get(op1);
                        monthOffset = 0 - op1;
                        year = Integer.parseInt(monthStr.substring(0, 4));
                        month = Integer.parseInt(monthStr.substring(5, 7));

                        // Posted to the handler, so the redraw runs after the picker callback has
                        // returned.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Date now = DateUtil.parseDate(monthStr + "-01");
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(now);
                                calendar.set(Calendar.DATE, 1);
                                int m = calendar.get(Calendar.MONTH) + 1;
                                if (m == 0) {
                                    monthView.setText("-12");
                                    yearView.setText(String.valueOf(calendar.get(Calendar.YEAR) - 1));
                                } else if (m < 10) {
                                    monthView.setText("-0" + m);
                                    yearView.setText(String.valueOf(calendar.get(Calendar.YEAR)));
                                } else {
                                    monthView.setText("-" + String.valueOf(m));
                                    yearView.setText(String.valueOf(calendar.get(Calendar.YEAR)));
                                }
                                // The labels must be set before the query below, because the month
                                // query reads year and month back from yearView and monthView.
                                currentCalendar = calendar;

                                // Cloud flags come straight from the cloud manager. Devices with
                                // month flags are queried with 1287, and the 1288 reply redraws
                                // the month. Any other device keeps the current flags.
                                if (isCloud) {
                                    flagBytes = host.obsManager.getMonthFlag(currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH) + 1);
                                    SelectDayActivity.this.calendar.showMonth(currentCalendar, flagBytes);
                                } else if (host.isSupportMonthFlag) {
                                    // If the device is not connected, no query is sent: the labels
                                    // show the new month while the calendar keeps its last
                                    // drawing.
                                    if (checkConnected(SelectDayActivity.this, host)) {
                                        loadingDialog = new LoadingDialog(SelectDayActivity.this, getString(R.string.dialog_loading), true);
                                        loadingDialog.show();
                                        byte[] querry = IoCtrl.RecordQuery.buildMonth(recordType, Integer.parseInt(yearView.getText().toString()),
                                                Integer.parseInt(monthView.getText().toString().substring(1, monthView.getText().toString().length())),
                                                channel);
                                        CMD_Head cmd = new CMD_Head(deviceId, 0,
                                                1287, querry);
                                        ipCamManager.sendCmd(cmd);
                                    }
                                } else {
                                    SelectDayActivity.this.calendar.showMonth(currentCalendar, flagBytes);
                                }
                            }
                        });
                    }
                }, 0 - monthOffset);
                timePickerDialog.showPicker(monthOptions);
                break;
        }
    }

    private void initMonthOptions() {
        // Example: when the current month is January, the first step back wraps to month 12 of the
        // previous year.
        String date = DateUtil.getCurrentMonth();

        monthOptions.add(date);

        int year = Integer.parseInt(date.substring(0, 4));
        int month = Integer.parseInt(date.substring(5, 7));
        // Cloud gets the current month plus 1 earlier (2 entries); local gets 36 earlier (37
        // entries). These match the -1 and -36 limits in MonthStepClickListener.
        int size = isCloud ? 1 : 36;
        for (int i = 0; i < size; ++i) {
            if (month == 1) {
                month = 12;
                year--;
            } else
                month--;
            monthOptions.add(String.format("%d-%02d", year, month));
        }

        Log.i("BelsaTo", "options1Items:" + monthOptions.toString());
    }

    /**
     * A step of -1 moves one month back, and any other value moves one month forward. Both then
     * refresh the flags in the same three ways as the picker.
     */
    class MonthStepClickListener implements OnClickListener {
        private int step = 1;

        public MonthStepClickListener(int step) {
            this.step = step;
        }

        @Override
        public void onClick(View v) {
            if (!isCloud && !checkConnected(SelectDayActivity.this, host))
                return;

            if (step == -1) {
                if (isCloud) {
                    // Going back stops at monthOffset -1 for cloud and -36 for local, the last
                    // entries of monthOptions.
                    if (monthOffset == -1) {
                        IoCtrl.showToast(SelectDayActivity.this, getString(R.string.recode_list_search_last));
                        return;
                    }
                } else {
                    if (monthOffset == -36) {
                        IoCtrl.showToast(SelectDayActivity.this, getString(R.string.recode_list_serch_next));
                        return;
                    }
                }
                monthOffset--;
                // month changes by one without touching year, so the shown labels come from the
                // Calendar that DateUtil.parseDate builds from the string.
                month--;
                Calendar calendar = Calendar.getInstance();
                Date now = DateUtil.parseDate(year + "-" + month + "-"
                        + "01");
                calendar.setTime(now);
                calendar.set(Calendar.DATE, 1);
                int m = calendar.get(Calendar.MONTH) + 1;
                if (m == 0) {
                    monthView.setText("-12");
                    yearView.setText(String.valueOf(calendar.get(Calendar.YEAR) - 1));
                } else if (m < 10) {
                    monthView.setText("-0" + m);
                    yearView.setText(String.valueOf(calendar.get(Calendar.YEAR)));
                } else {
                    monthView.setText("-" + String.valueOf(m));
                    yearView.setText(String.valueOf(calendar.get(Calendar.YEAR)));
                }
                currentCalendar = calendar;
            } else {
                // Going forward stops at the current month, offset 0.
                if (monthOffset >= 0) {
                    IoCtrl.showToast(SelectDayActivity.this, getString(R.string.recode_list_serch_befor));
                    return;
                }
                month++;
                Date now = DateUtil.parseDate(year + "-" + month + "-"
                        + "01");
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(now);
                calendar.set(Calendar.DATE, 1);
                monthOffset++;
                int m = calendar.get(Calendar.MONTH) + 1;
                if (m == 0) {
                    monthView.setText("-12");
                    yearView.setText(String.valueOf(calendar.get(Calendar.YEAR) - 1));
                } else if (m < 10) {
                    monthView.setText("-0" + m);
                    yearView.setText(String.valueOf(calendar.get(Calendar.YEAR)));
                } else {
                    monthView.setText("-" + String.valueOf(m));
                    yearView.setText(String.valueOf(calendar.get(Calendar.YEAR)));
                }
                currentCalendar = calendar;
            }

            if (isCloud) {
                flagBytes = host.obsManager.getMonthFlag(currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH) + 1);
                calendar.showMonth(currentCalendar, flagBytes);
            } else if (host.isSupportMonthFlag) {
                if (checkConnected(SelectDayActivity.this, host)) {
                    loadingDialog = new LoadingDialog(SelectDayActivity.this, getString(R.string.dialog_loading), true);
                    loadingDialog.show();
                    byte[] querry = IoCtrl.RecordQuery.buildMonth(recordType, Integer.parseInt(yearView.getText().toString()),
                            Integer.parseInt(monthView.getText().toString().substring(1, monthView.getText().toString().length())),
                            channel);
                    CMD_Head cmd = new CMD_Head(deviceId, 0,
                            1287, querry);
                    ipCamManager.sendCmd(cmd);
                }
            } else {
                calendar.showMonth(currentCalendar, flagBytes);
            }
        }
    }

    /**
     * Returns true only for DEV_CONNECTED. Connecting and disconnected states show a toast, a
     * wrong password opens a password dialog, and any other state returns false with no message.
     */
    public boolean checkConnected(Context context, final CameraMate camera) {
        if (camera.online == CameraMate.DEV_CONNECTED) {
            return true;
        } else if (camera.online == CameraMate.DEV_CONNECTING) {
            IoCtrl.showToast(context, context.getString(R.string.connstus_connecting));
            return false;
        } else if (camera.online == CameraMate.DEV_PWD_WRONG) {
            final PasswordDialog dialog = new PasswordDialog();
            dialog.show(context, context.getString(R.string.host_input_correct_pwd), context.getString(R.string.cancel),
                    context.getString(R.string.ok), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The second button stores the typed password on the camera and
                            // reconnects; the outcome arrives later through onConnect and onCmdIn.
                            dialog.dismiss();
                            String pw = dialog.getPassword();
                            camera.pw = pw;
                            ipCamManager.connect(camera.did, camera.pw);
                        }
                    });
            return false;
        } else if (camera.online == CameraMate.DEV_DISCONNECT) {
            IoCtrl.showToast(context, context.getString(R.string.connstus_disconnect));
        }
        return false;
    }
}
