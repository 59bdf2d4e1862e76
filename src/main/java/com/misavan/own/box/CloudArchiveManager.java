/*
 * Keeps an Android client's view of one device's cloud recordings in three OBS buckets of
 * different retention, and prepares half-day HLS playlists for playback. After start2 and
 * configure it lists each bucket's day folders for the current and previous month, merges them
 * into per-day flags, and queues copy jobs that refresh each half-day PLAY playlist from its
 * working playlist; a timer thread repeats that for today every three minutes. listCloudKeys
 * returns cached playlist text, or downloads, ends and re-uploads each PLAY playlist, caches it in
 * Prefs and reports through ArchiveListener. Day-indexed counters shared across executor threads
 * decide when a day's work is complete.
 */
package com.misavan.own.box;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;
import com.obs.services.exception.ObsException;
import com.obs.services.model.CopyObjectRequest;
import com.obs.services.model.CopyObjectResult;
import com.obs.services.model.DeleteObjectsRequest;
import com.obs.services.model.DeleteObjectsResult;
import com.obs.services.model.GetObjectRequest;
import com.obs.services.model.HttpMethodEnum;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ListVersionsRequest;
import com.obs.services.model.ListVersionsResult;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObjectMetadata;
import com.obs.services.model.ObsObject;
import com.obs.services.model.PutObjectRequest;
import com.obs.services.model.PutObjectResult;
import com.obs.services.model.TemporarySignatureRequest;
import com.obs.services.model.VersionOrDeleteMarker;
import com.misavan.own.app.OWN;
import com.misavan.own.md.mate.Ts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds per-instance state for one device: credentials, the date being archived, the date last
 * queried, and 32-slot per-day arrays indexed by day - 1. Work fans out to a cached thread pool
 * and to one refresh thread, and the synchronized methods and the refresh pass share the instance
 * monitor, so flag recording, countDown and a refresh pass never run at the same moment.
 */
public class CloudArchiveManager {
    /**
     * Set by start2. The refresh loop keeps running only while this is non-null, and
     * Prefs.removeKeys and Prefs.removePreKeys receive it when cached entries are cleared.
     */
    private Context context;
    /**
     * Credentials and the bucket list are written together by configure. The refresh loop skips
     * its pass, logging only, until all four are non-null. bucketConfig is searched with contains
     * for each bucket name, so it may list any mix of the three buckets.
     */
    private String accessKey = null;
    private String secretKey = null;
    private String bucketConfig = null;
    private String securityToken = null;

    /**
     * Today's date as last read, set by start2 and advanced by the refresh pass. archiveHour
     * builds object keys from currentYear and currentMonth, and day == currentDay decides every
     * today-only branch.
     */
    private int currentDay = 0;
    private int currentMonth = 0;
    private int currentYear = 0;
    /**
     * The date most recently asked for by listCloudKeys. Cache keys, the previous-month
     * computation in listMonthObjects and notifyDayReady all read these fields, so a new query
     * changes the keys that downloads still running will write to.
     */
    private int queryDay = 0;
    private int queryMonth = 0;
    private int queryYear = 0;
    /**
     * The month before queryMonth and its day count, filled in by listMonthObjects before the
     * previous-month flags are recorded; preArchiveDay uses prevMonthDays for its windows.
     */
    private int prevMonthDays = 0;
    private int prevMonth = 0;
    private int prevYear = 0;

    /**
     * Merged per-day flags for the current month: slot day - 1 is 1 when any bucket holds that
     * day. It stays null until all three listings have been recorded and merged.
     */
    private byte[] monthRecordFlags;
    /**
     * One array per bucket for the current month, each filled by one listing job and kept until
     * the three are merged.
     */
    private byte[] dayFlags;
    private byte[] weekFlags;
    private byte[] monthFlags;

    /**
     * The same layout for the previous month, filled by the second listing each job performs.
     */
    private byte[] preMonthRecordFlags;
    private byte[] preDayFlags;
    private byte[] preWeekFlags;
    private byte[] preMonthFlags;

    private String deviceId;
    /**
     * True while a refresh pass has copies outstanding for today. archiveHour clears it when
     * today's copy counter reaches 0, and while it is true notifyDayReady sends no callback.
     */
    private boolean archiving = false;
    /**
     * Set by the first configure call. start2 also returns at once when it is true, so start2 must
     * run before configure; otherwise the executor, the refresh thread and the date fields are
     * never set.
     */
    private boolean initialized = false;
    /**
     * Set by notifyDayReady once today's downloads have all finished; until then
     * archiveCloudRecords archives today even when cached text exists.
     */
    private boolean todayArchiveQueued = false;
    /**
     * Set true as soon as the listing starts, cleared when a listing fails, and set again after
     * the merge. getMonthRecordFlags needs it together with a non-null array, and fetchMonthFlags
     * runs only while it is false.
     */
    private boolean monthFlagsReady = false;
    private boolean preMonthFlagsReady = false;

    /**
     * Created by start2. Every copy and listing job goes through it, and each submit is skipped
     * once it has terminated.
     */
    private ExecutorService executor = null;

    /**
     * Receives one day's six cached playlist texts in the order 3-day morning, 3-day afternoon,
     * seven-day morning, seven-day afternoon, month morning, month afternoon. An empty string
     * means nothing is cached for that slot. The only call here passes isCurrent as true.
     */
    public interface ArchiveListener {
        void onReady(String dayKey,String dayKey1,String weekKey,String weekKey1,String monthKey,String monthKey1,boolean isCurrent,int day);
    }

    public ArchiveListener callback;

    /**
     * Per-day counters, index day - 1. archiveTasks counts outstanding copy slots for a day of the
     * current month and starts at 6, three buckets times two halves; currentDownloads counts
     * outstanding playlist downloads. A counter at 0 means that day's work is finished.
     */
    private int[] currentDownloads = new int[32];
    private int[] archiveTasks = new int[32];
    /**
     * The same two counters for days of the previous month, used by preArchiveDay and by
     * listCloudKeys when the asked-for month is not the current one.
     */
    private int[] preDownloads = new int[32];
    private int[] preArchiveTasks = new int[32];

    /**
     * Used for the current-month listing and for signed URLs, while prevObsClient serves the
     * previous-month listing. Both are replaced on every configure call that reaches
     * initObsClients.
     */
    public ObsClient client = null;
    private ObsClient prevObsClient = null;
    
    /**
     * Listings still to be recorded for each month, set to 3 when fetching starts. The merge runs
     * in the job whose decrement, made under the instance lock, brings a count to 0.
     */
    private int pendingMonthFlagFetches = 0;
    private int pendingPreMonthFlagFetches = 0;

    /**
     * 31 clients each for the morning and afternoon halves, picked by day - 1, so jobs for
     * different days and halves each have their own client.
     */
    private ArrayList<ObsClient> amClients = new ArrayList<>();
    private ArrayList<ObsClient> pmClients = new ArrayList<>();
    /**
     * Every three minutes, when credentials are present, marks a pass as archiving and copies the
     * current half of currentDay in each configured bucket. The counter starts at 6; a configured
     * bucket queues one copy, whose job lowers it by 1, and subtracts 1 directly for the half not
     * copied, while an absent bucket takes 2 at once. With all three buckets, 6 - 3 direct leaves
     * 3 for the jobs.
     */
    public Runnable refreshTask = new Runnable() {
        public void run() {
            Log.i("ContosoCam", "refreshTimerMethod start");
            while (context != null && refreshTask != null) {
                try {
                    // The sleep comes first, so the first pass runs three minutes after start2. An
                    // interrupt only cuts the wait short and the pass still runs.
                    Thread.sleep(3 * 60 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checked again after the sleep so that a loop told to stop during the wait does
                // not run one more pass.
                if (context == null || refreshTask == null){
                    Log.i("ContosoCam", "refreshTimerMethod 退出");
                    break;
                }
                if (accessKey != null && secretKey != null && securityToken != null && bucketConfig != null) {
                    // Before 12 the morning playlist, hour 0, is copied; from 12 on the afternoon
                    // playlist, hour 12.
                    int nowHour = DateUtil.currentHour();

                    archiving = true;
                    // Holding the instance monitor keeps the date fields and the counter steady
                    // against the synchronized recording methods and countDown while this pass
                    // sets the counter and queues its jobs.
                    synchronized (CloudArchiveManager.this) {
                    // When the date has changed, this pass still copies for the day held in
                    // currentDay, choosing the half by the new hour; only afterwards are the three
                    // date fields moved to today, so the next pass works on the new day.
                    if (currentDay != DateUtil.dayOf(DateUtil.now())) {  //跨天了
                        archiveTasks[currentDay - 1] = 6;
                        if (bucketConfig.contains("zhongsuo-3day-bucket"))  //3天
                        {
                            if (nowHour < 12)
                                archiveHour(currentDay, 0, "zhongsuo-3day-bucket");
                            else
                                archiveHour(currentDay, 12, "zhongsuo-3day-bucket");
                            archiveTasks[currentDay - 1] -= 1;
                        } else {
                            archiveTasks[currentDay - 1] -= 2;
                        }

                        if (bucketConfig.contains("zhongsuo-seven-bucket"))   //七天
                        {
                            if (nowHour < 12)
                                archiveHour(currentDay, 0, "zhongsuo-seven-bucket");
                            else
                                archiveHour(currentDay, 12, "zhongsuo-seven-bucket");
                            archiveTasks[currentDay - 1] -= 1;
                        } else {
                            archiveTasks[currentDay - 1] -= 2;
                        }

                        if (bucketConfig.contains("zhongsuo-month-bucket"))  //周期内
                        {
                            if (nowHour < 12)
                                archiveHour(currentDay, 0, "zhongsuo-month-bucket");
                            else
                                archiveHour(currentDay, 12, "zhongsuo-month-bucket");
                            archiveTasks[currentDay - 1] -= 1;
                        } else {
                            archiveTasks[currentDay - 1] -= 2;
                        }

                        currentYear = DateUtil.yearOf(DateUtil.now());
                        currentMonth = DateUtil.monthOf(DateUtil.now());
                        currentDay = DateUtil.dayOf(DateUtil.now());
                    } else {                                       //没有跨天
                        archiveTasks[currentDay - 1] = 6;
                        if (bucketConfig.contains("zhongsuo-3day-bucket"))  //3天
                        {
                            if (nowHour < 12)
                                archiveHour(currentDay, 0, "zhongsuo-3day-bucket");
                            else
                                archiveHour(currentDay, 12, "zhongsuo-3day-bucket");
                            archiveTasks[currentDay - 1] -= 1;
                        } else {
                            archiveTasks[currentDay - 1] -= 2;
                        }

                        if (bucketConfig.contains("zhongsuo-seven-bucket"))   //七天
                        {
                            if (nowHour < 12)
                                archiveHour(currentDay, 0, "zhongsuo-seven-bucket");
                            else
                                archiveHour(currentDay, 12, "zhongsuo-seven-bucket");
                            archiveTasks[currentDay - 1] -= 1;
                        } else {
                            archiveTasks[currentDay - 1] -= 2;
                        }

                        if (bucketConfig.contains("zhongsuo-month-bucket"))  //周期内
                        {
                            if (nowHour < 12)
                                archiveHour(currentDay, 0, "zhongsuo-month-bucket");
                            else
                                archiveHour(currentDay, 12, "zhongsuo-month-bucket");
                            archiveTasks[currentDay - 1] -= 1;
                        } else {
                            archiveTasks[currentDay - 1] -= 2;
                        }
                    }
                    }

                } else {
                    // Without credentials the pass only logs and the loop sleeps again.
                    Log.i("ContosoCam", "refreshTimerMethod error :not initobs--did" + deviceId);
                }
            }
        }
    };

    /**
     * Reads today's date into both the current and the query fields, stores the context, starts
     * the refresh thread and creates the pool. A call after configure has run does nothing,
     * because initialized is already true.
     */
    public void start2(Context context){
        if(initialized){
            return;
        }
        currentDay = DateUtil.dayOf(DateUtil.now());
        currentMonth = DateUtil.monthOf(DateUtil.now());
        currentYear = DateUtil.yearOf(DateUtil.now());
        queryDay = currentDay;
        queryMonth = currentMonth;
        queryYear = currentYear;
        this.context = context;
        // The refresh thread keeps running until context or refreshTask is null.
        new Thread(refreshTask).start();
        // A cached pool starts threads as jobs arrive, so copy and listing jobs run side by side
        // instead of queueing behind one another.
        executor = Executors.newCachedThreadPool();

    }

    /**
     * Stores device, bucket list and credentials and builds the clients. Without force only the
     * first call has any effect; with force every call rebuilds. The month listing it triggers
     * runs only once in a normal flow, because fetchMonthFlags ignores calls once flags exist or
     * are marked ready.
     */
    public void configure(String did, String cfg, String ak, String sk, String st, boolean force){
        if(force){
            this.deviceId = did;
            this.bucketConfig = cfg;
            this.accessKey = ak;
            this.secretKey = sk;
            this.securityToken = st;
            initialized = true;
            initObsClients(ak, sk, st);
        }else if(!initialized){
            this.deviceId = did;
            this.bucketConfig = cfg;
            this.accessKey = ak;
            this.secretKey = sk;
            this.securityToken = st;
            initialized = true;
            initObsClients(ak, sk, st);
        }
    }

    /**
     * Builds the two listing clients and the per-day client pools, then starts the month listing;
     * start2 must have run so that the executor exists.
     */
    private void initObsClients(String ak, String sk, String st){
        Log.i("ContosoCam", "initOBS start");
        String endPoint = "https://obs.cn-south-1.myhuaweicloud.com";
        client = new ObsClient(ak, sk, st, endPoint);
        prevObsClient = new ObsClient(ak, sk, st, endPoint);
        // One client per day of the month and per half, indexed by day - 1 for days 1..31. A
        // forced reconfigure replaces the clients at indices 0..30 and closes the old ones.
        for(int i=0; i < 31; i++){
            ObsClient amObsClient = new ObsClient(ak, sk, st, endPoint);
            ObsClient pmObsClient = new ObsClient(ak, sk, st, endPoint);
            if (i < amClients.size()) {
                closeClient(amClients.set(i, amObsClient));
                closeClient(pmClients.set(i, pmObsClient));
            } else {
                amClients.add(amObsClient);
                pmClients.add(pmObsClient);
            }
        }

        // Uses the deviceId just stored and the date fields set by start2.
        fetchMonthFlags(deviceId, currentYear, currentMonth);
    }

    /**
     * Closes a client that has been replaced; an IOException is printed and otherwise ignored so
     * that the rebuild goes on.
     */
    private static void closeClient(ObsClient obsClient) {
        try {
            obsClient.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String createSignedUrl(String bucket, String objName)
    {
        // The signed GET URL is valid for 12 * 60 * 60 = 43200 seconds. It uses client, so
        // configure must have run first.
        TemporarySignatureRequest req = new TemporarySignatureRequest(HttpMethodEnum.GET, 12 * 60 * 60);
        req.setBucketName(bucket);
        req.setObjectKey(objName);

        return client.createTemporarySignature(req).getSignedUrl();
    }

    /**
     * Runs after the current month's flags are merged. If any day has records it walks from
     * currentDay down to day 1, so today is queued first, and for each day either queues
     * archiveDay or, when ViewUtil.enabled is set, gathers that day's non-empty cached entries for
     * removal in one Prefs.removeKeys call at the end.
     */
    private void archiveCloudRecords() {
        Log.i("ContosoCam", "archiveCloudRecordList start");
        boolean exists = false;
        // With no flag set there is no cloud record this month, so nothing is archived and nothing
        // is cleared.
        byte[] arr = monthRecordFlags;
        for (byte value : arr) {
            if (value == 1) {
                exists = true;
                break;
            }
        }
        if (exists) {
            int nowHour = DateUtil.currentHour();
            ArrayList<String> keysToRemove = new ArrayList<>();
            int i = currentDay;  //当前day优先归档

            while (i > 0) {
                try {
                    // Cached playlist texts use keys of the form code_user_device_year_MM_DD_HH,
                    // with codes 03, 07 and 30 for the three buckets and HH 00 or 12 for the two
                    // halves. Example: day 5 of month 11 gives a key ending in _11_05_00 or
                    // _11_05_12.
                    String dayKey = Prefs.getString3(String.format("%s_%s_%s_%d_%02d_%02d_00",
                            "03", OWN.own().getUserID(), deviceId, queryYear, queryMonth, i), "");
                    String dayKey1 = Prefs.getString3(String.format("%s_%s_%s_%d_%02d_%02d_12",
                            "03", OWN.own().getUserID(), deviceId, queryYear, queryMonth, i), "");

                    String weekKey = Prefs.getString3(String.format("%s_%s_%s_%d_%02d_%02d_00",
                            "07", OWN.own().getUserID(), deviceId, queryYear, queryMonth, i), "");
                    String weekKey1 = Prefs.getString3(String.format("%s_%s_%s_%d_%02d_%02d_12",
                            "07", OWN.own().getUserID(), deviceId, queryYear, queryMonth, i), "");

                    String monthKey = Prefs.getString3(String.format("%s_%s_%s_%d_%02d_%02d_00",
                            "30", OWN.own().getUserID(), deviceId, queryYear, queryMonth, i), "");
                    String monthKey1 = Prefs.getString3(String.format("%s_%s_%s_%d_%02d_%02d_12",
                            "30", OWN.own().getUserID(), deviceId, queryYear, queryMonth, i), "");

                    // A day is archived when it has no copies pending and has records but no
                    // cached text in any of the six slots, or when it is today, has records, has
                    // no copies pending, and notifyDayReady has not yet marked today done. So
                    // today is archived even with cached text until its downloads have completed
                    // once.
                    if ((archiveTasks[i - 1] == 0 && (monthRecordFlags[i - 1] == 1 && dayKey.length() == 0 && dayKey1.length() == 0 && weekKey.length() == 0 && weekKey1.length() == 0 && monthKey.length() == 0 && monthKey1.length() == 0)) || (archiveTasks[i - 1] == 0 && i == currentDay && monthRecordFlags[i - 1] == 1 && !todayArchiveQueued)) {
                        archiveDay(i, nowHour);
                        Log.i("ContosoCam", "dev:" + deviceId + "--archivecloudreordlistwithday:" + i);
                    } else {
                        // Otherwise, with ViewUtil.enabled, a day that has records has its cached
                        // entries dropped, so the next listCloudKeys for it downloads the
                        // playlists again; days without records keep their entries.
                        if (ViewUtil.enabled && monthRecordFlags[i - 1] == 1) {
                            if (dayKey.length() > 0) {
                                keysToRemove.add(String.format("%s_%s_%s_%d_%02d_%02d_00",
                                        "03", OWN.own().getUserID(), deviceId, queryYear, queryMonth, i));
                            }
                            if (dayKey1.length() > 0) {
                                keysToRemove.add(String.format("%s_%s_%s_%d_%02d_%02d_12",
                                        "03", OWN.own().getUserID(), deviceId, queryYear, queryMonth, i));
                            }
                            if (weekKey.length() > 0) {
                                keysToRemove.add(String.format("%s_%s_%s_%d_%02d_%02d_00",
                                        "07", OWN.own().getUserID(), deviceId, queryYear, queryMonth, i));
                            }

                            if (weekKey1.length() > 0) {
                                keysToRemove.add(String.format("%s_%s_%s_%d_%02d_%02d_12",
                                        "07", OWN.own().getUserID(), deviceId, queryYear, queryMonth, i));
                            }

                            if (monthKey.length() > 0) {
                                keysToRemove.add(String.format("%s_%s_%s_%d_%02d_%02d_00",
                                        "30", OWN.own().getUserID(), deviceId, queryYear, queryMonth, i));
                            }

                            if (monthKey1.length() > 0) {
                                keysToRemove.add(String.format("%s_%s_%s_%d_%02d_%02d_12",
                                        "30", OWN.own().getUserID(), deviceId, queryYear, queryMonth, i));
                            }
                        }
                    }
                } catch (Exception e) {
                    //出错时跳过这一天
                }
                i--;
            }
            // Removal happens once for the whole batch, and only when something was collected.
            if (keysToRemove.size() > 0) {
                Log.i("ContosoCam", "deleteallcloudcacheForString start");
                Prefs.removeKeys(context, keysToRemove);
                Log.i("ContosoCam", "deleteallcloudcacheForString end");
            }
        }
    }

    /**
     * Sets the day's copy counter to 6 and, for each configured bucket, queues copies of the
     * halves that apply, subtracting directly for halves skipped. The 3-day bucket covers days up
     * to 4 before currentDay, the seven-day bucket up to 8 before, and the month bucket has no
     * limit. Example: on day 10, day 6 is copied in all three buckets and day 5 only in the
     * seven-day and month buckets.
     */
    private void archiveDay(final int day, final int nowHour) {
        archiveTasks[day - 1] = 6;
        if (bucketConfig.contains("zhongsuo-3day-bucket"))  //3天
        {
            if (currentDay - day < 5) {
                if (currentDay != day) {
                    archiveHour(day, 0, "zhongsuo-3day-bucket");
                    archiveHour(day, 12, "zhongsuo-3day-bucket");
                } else {        //当前天上下午处理
                    // For today before 12 only the morning exists, so one copy is queued and the
                    // afternoon slot is counted off at once.
                    if (nowHour < 12) {
                        archiveHour(day, 0, "zhongsuo-3day-bucket");
                        archiveTasks[day - 1] -= 1;
                    } else {
                        // After 12 the morning is copied again only if nothing is cached for it
                        // under the bucket-code key; a cached morning counts its slot off
                        // directly, and the afternoon is always copied.
                        String dayKey = Prefs.getString3(String.format("%s_%s_%s_%d_%02d_%02d_00",
                                "03", OWN.own().getUserID(), deviceId, queryYear, queryMonth, day), "");
                        if (dayKey.length() == 0) {
                            archiveHour(day, 0, "zhongsuo-3day-bucket");
                        } else
                            archiveTasks[day - 1] -= 1;

                        archiveHour(day, 12, "zhongsuo-3day-bucket");
                    }
                }
            } else {
                archiveTasks[day - 1] -= 2;
            }

        } else {
            archiveTasks[day - 1] -= 2;
        }

        if (bucketConfig.contains("zhongsuo-seven-bucket"))   //七天
        {
            if (currentDay - day < 9) {
                if (currentDay != day) {
                    archiveHour(day, 0, "zhongsuo-seven-bucket");
                    archiveHour(day, 12, "zhongsuo-seven-bucket");
                } else {
                    if (nowHour < 12) {
                        archiveHour(day, 0, "zhongsuo-seven-bucket");
                        archiveTasks[day - 1] -= 1;
                    } else {
                        String weekKey = Prefs.getString3(String.format("%s_%s_%s_%d_%02d_%02d_00",
                                "07", OWN.own().getUserID(), deviceId, queryYear, queryMonth, day), "");
                        if (weekKey.length() == 0) {
                            archiveHour(day, 0, "zhongsuo-seven-bucket");
                        } else
                            archiveTasks[day - 1] -= 1;

                        archiveHour(day, 12, "zhongsuo-seven-bucket");
                    }
                }
            } else {
                archiveTasks[day - 1] -= 2;
            }
        } else {
            archiveTasks[day - 1] -= 2;
        }

        // The month bucket copies both halves of any other day of the month; today follows the
        // same morning and afternoon rules as the other two buckets.
        if (bucketConfig.contains("zhongsuo-month-bucket"))  //周期内
        {
            if (currentDay != day) {
                archiveHour(day, 0, "zhongsuo-month-bucket");
                archiveHour(day, 12, "zhongsuo-month-bucket");
            } else {
                if (nowHour < 12) {
                    archiveHour(day, 0, "zhongsuo-month-bucket");
                    archiveTasks[day - 1] -= 1;
                } else {
                    String monthKey = Prefs.getString3(String.format("%s_%s_%s_%d_%02d_%02d_00",
                            "30", OWN.own().getUserID(), deviceId, queryYear, queryMonth, day), "");
                    if (monthKey.length() == 0) {
                        archiveHour(day, 0, "zhongsuo-month-bucket");
                    } else
                        archiveTasks[day - 1] -= 1;

                    archiveHour(day, 12, "zhongsuo-month-bucket");
                }
            }
        } else {
            archiveTasks[day - 1] -= 2;
        }
    }

    /**
     * Queues one copy job for a bucket and a half, capturing year and month when queued, so a date
     * change while the job waits does not alter its keys. A rejected copy and a thrown error call
     * countDown just as a successful copy does, which the callers' direct subtractions rely on for
     * the day's total to reach 0.
     */
    private void archiveHour(final int day, final int hour, final String name) {
        Log.i("ContosoCam", "archivecloudreordlistwithday:" + day + "hour:" + hour + "name:" + name);

        // Nothing is queued once the pool has terminated.
        if(executor.isTerminated()){
            return;
        }
        final int year = currentYear, month = currentMonth;

        executor.submit(new Callable() {

            @Override
            public Object call() throws Exception {
                return execute();
            }

            public Integer execute() {
                // The recorder's working playlist hh0000.m3u8 is copied inside the same bucket to
                // PLAYhh0000.m3u8 (CopyObjectRequest names the source first). Example for day 5,
                // hour 12: "<did>/<uid>/YYYYMM/05/12/120000.m3u8" becomes ".../05/12/PLAY120000.m3u8".
                String srcKey = String.format("%s/%s/%d%02d/%02d/%02d/PLAY%02d0000.m3u8", deviceId, OWN.own().getUserID(), year, month, day, hour, hour);
                String destKey = String.format("%s/%s/%d%02d/%02d/%02d/%02d0000.m3u8", deviceId, OWN.own().getUserID(), year, month, day, hour, hour);

                // Morning copies use the day's entry in amClients and afternoon copies the entry
                // in pmClients, so day must lie in 1..31.
                ObsClient currentObsClient = hour == 0 ? amClients.get(day - 1) : pmClients.get(day - 1);
                CopyObjectRequest copyObjectRequest = new CopyObjectRequest(name, destKey, name, srcKey);
                ObjectMetadata metadata = new ObjectMetadata();
                metadata.setContentType("application/vnd.apple.mpegurl");
                copyObjectRequest.setNewObjectMetadata(metadata);
                try {
                    CopyObjectResult result = currentObsClient.copyObject(copyObjectRequest);
                    // A non-200 status is logged and counted like success, but no playlist is
                    // fetched.
                    if (result.getStatusCode() != 200) {
                        countDown(archiveTasks, day);
                        Log.i("ContosoCam", "dev:" + deviceId + "--archivecloudreordlistwithday error:" + day + "time:" + archiveTasks[day - 1]);
                    } else {
                        countDown(archiveTasks, day);
                        // Only a copy of today made during a refresh pass goes on to fetch the
                        // PLAY playlist. It marks today in the merged flags, then raises
                        // currentDownloads before the download lowers it again, so the count
                        // returns to what listCloudKeys left there and notifyDayReady judges
                        // readiness from that value.
                        if (archiving && day == currentDay) {
                            if (monthRecordFlags != null)
                                monthRecordFlags[currentDay - 1] = 1;
                            // The lock on currentDownloads runs the fetches started from these
                            // jobs one at a time, so each increment and the matching decrement
                            // inside the download are not interleaved with another job's.
                            synchronized (currentDownloads) {
                            currentDownloads[day - 1]++;
                            // The switch matches the bucket name exactly, so each bucket's own
                            // download method rewrites its PLAY playlist; srcKey here is that PLAY
                            // key.
                            switch (name) {
                                case "zhongsuo-3day-bucket":
                                    if (hour == 12)
                                        downloadDayPm(day, srcKey, currentObsClient, false);
                                    else
                                        downloadDayAm(day, srcKey, currentObsClient, false);
                                    break;
                                case "zhongsuo-seven-bucket":
                                    if (hour == 0)
                                        downloadWeekAm(day, srcKey, currentObsClient, false);
                                    else
                                        downloadWeekPm(day, srcKey, currentObsClient, false);
                                    break;

                                case "zhongsuo-month-bucket":
                                    if (hour == 0)
                                        downloadMonthAm(day, srcKey, currentObsClient, false);
                                    else
                                        downloadMonthPm(day, srcKey, currentObsClient, false);
                                    break;
                            }
                            }
                        }
                        Log.i("ContosoCam", "dev:" + deviceId + "--archivecloudreordlistwithday resp:" + day + "time:" + archiveTasks[day - 1] + "-" + name);
                    }
                } catch (Exception e) {
                    countDown(archiveTasks, day);
                    Log.i("ContosoCam", "archivecloudreordlistwithday error2:" + day + "time:" + archiveTasks[day - 1]);
                }

                // The job that brings today's counter to 0 ends the archiving state, which lets
                // later notifyDayReady calls reach the listener again.
                if (archiving && day == currentDay) {
                    if (archiveTasks[day - 1] == 0) {
                        archiving = false;
                    }
                    Log.i("ContosoCam", "refreshTimerMethod monthrecordflag:" + toHex(monthRecordFlags));
                }
                return 0;
            }
        });
    }

    /** Lowers a day's pending copy count; the copy jobs finish on several executor threads at once. */
    private synchronized void countDown(int[] counts, int day) {
        counts[day - 1] -= 1;
    }

    //检查上个月的记录，归档或清理缓存
    private void cleanPreMonthCache(int lastDay, int firstDay) {
        // Runs once the previous month's flags are merged, over days firstDay through lastDay. It
        // mirrors archiveCloudRecords with prevYear and prevMonth in the keys: a day with records,
        // no pending copies and no cached text is archived through preArchiveDay, and with
        // ViewUtil.enabled the cached entries of other days with records are collected and removed
        // through Prefs.removePreKeys.
        boolean exists = false;
        byte[] arr = preMonthRecordFlags;
        for (byte value : arr) {
            if (value == 1) {
                exists = true;
                break;
            }
        }
        if (exists) {
            ArrayList<String> keysToRemove = new ArrayList<>();
            for (int i = firstDay; i <= lastDay; i++) {
                String dayKey = Prefs.getString3(String.format("%s_%s_%s_%d_%02d_%02d_00",
                        "03", OWN.own().getUserID(), deviceId, prevYear, prevMonth, i), "");
                String dayKey1 = Prefs.getString3(String.format("%s_%s_%s_%d_%02d_%02d_12",
                        "03", OWN.own().getUserID(), deviceId, prevYear, prevMonth, i), "");

                String weekKey = Prefs.getString3(String.format("%s_%s_%s_%d_%02d_%02d_00",
                        "07", OWN.own().getUserID(), deviceId, prevYear, prevMonth, i), "");
                String weekKey1 = Prefs.getString3(String.format("%s_%s_%s_%d_%02d_%02d_12",
                        "07", OWN.own().getUserID(), deviceId, prevYear, prevMonth, i), "");

                String monthKey = Prefs.getString3(String.format("%s_%s_%s_%d_%02d_%02d_00",
                        "30", OWN.own().getUserID(), deviceId, prevYear, prevMonth, i), "");
                String monthKey1 = Prefs.getString3(String.format("%s_%s_%s_%d_%02d_%02d_12",
                        "30", OWN.own().getUserID(), deviceId, prevYear, prevMonth, i), "");

                // Unlike the current month there is no today case here, so a day with any cached
                // text is never archived again by this scan.
                if (preArchiveTasks[i - 1] == 0 && preMonthRecordFlags[i - 1] == 1 && dayKey.length() == 0 && dayKey1.length() == 0 && weekKey.length() == 0 && weekKey1.length() == 0 && monthKey.length() == 0 && monthKey1.length() == 0) {
                    preArchiveDay(i);
                } else if (ViewUtil.enabled && preMonthRecordFlags[i - 1] == 1) {
                    if (dayKey.length() > 0) {
                        keysToRemove.add(String.format("%s_%s_%s_%d_%02d_%02d_00",
                                "03", OWN.own().getUserID(), deviceId, prevYear, prevMonth, i));
                    }
                    if (dayKey1.length() > 0) {
                        keysToRemove.add(String.format("%s_%s_%s_%d_%02d_%02d_12",
                                "03", OWN.own().getUserID(), deviceId, prevYear, prevMonth, i));
                    }
                    if (weekKey.length() > 0) {
                        keysToRemove.add(String.format("%s_%s_%s_%d_%02d_%02d_00",
                                "07", OWN.own().getUserID(), deviceId, prevYear, prevMonth, i));
                    }
                    if (weekKey1.length() > 0) {
                        keysToRemove.add(String.format("%s_%s_%s_%d_%02d_%02d_12",
                                "07", OWN.own().getUserID(), deviceId, prevYear, prevMonth, i));
                    }
                    if (monthKey.length() > 0) {
                        keysToRemove.add(String.format("%s_%s_%s_%d_%02d_%02d_00",
                                "30", OWN.own().getUserID(), deviceId, prevYear, prevMonth, i));
                    }
                    if (monthKey1.length() > 0) {
                        keysToRemove.add(String.format("%s_%s_%s_%d_%02d_%02d_12",
                                "30", OWN.own().getUserID(), deviceId, prevYear, prevMonth, i));
                    }
                }
            }
            if (keysToRemove.size() > 0) {
                Log.i("ContosoCam", "predeleteallcloudcacheForString start");
                Prefs.removePreKeys(context, keysToRemove);
                Log.i("ContosoCam", "predeleteallcloudcacheForString end");
            }
        }
    }

    //归档上个月的某天
    private void preArchiveDay(int day) {
        // Six slots as in archiveDay, but every configured bucket copies both halves. Windows
        // count across the month boundary as currentDay + prevMonthDays - day. Example: on day 2
        // after a 31-day month, day 29 gives 2 + 31 - 29 = 4, outside the 3-day window (< 4),
        // while day 30 gives 3 and is inside; the seven-day window (< 8) takes days 26 to 31.
        preArchiveTasks[day - 1] = 6;

        if (bucketConfig.contains("zhongsuo-3day-bucket"))  //3天
        {
            if (currentDay + prevMonthDays - day < 4) {
                preArchiveHour(day, 0, "zhongsuo-3day-bucket");
                preArchiveHour(day, 12, "zhongsuo-3day-bucket");

            } else {
                preArchiveTasks[day - 1] -= 2;
            }

        } else {
            preArchiveTasks[day - 1] -= 2;
        }

        if (bucketConfig.contains("zhongsuo-seven-bucket"))   //七天
        {
            if (currentDay + prevMonthDays - day < 8) {
                preArchiveHour(day, 0, "zhongsuo-seven-bucket");
                preArchiveHour(day, 12, "zhongsuo-seven-bucket");

            } else {
                preArchiveTasks[day - 1] -= 2;
            }
        } else {
            preArchiveTasks[day - 1] -= 2;
        }

        // The month bucket copies both halves of every previous-month day passed in.
        if (bucketConfig.contains("zhongsuo-month-bucket"))  //周期内
        {
            preArchiveHour(day, 0, "zhongsuo-month-bucket");
            preArchiveHour(day, 12, "zhongsuo-month-bucket");

        } else {
            preArchiveTasks[day - 1] -= 2;
        }
    }

    /**
     * The same copy as archiveHour for prevYear and prevMonth, read when the job runs rather than
     * when it is queued. A rejected or failed copy also clears the day's previous-month flag, so
     * getMonthRecordFlags stops showing that day; no playlist is downloaded from here.
     */
    private void preArchiveHour(final int day, final int hour, final String name) {

        if(executor.isTerminated()){
            return;
        }

        executor.submit(new Callable() {

            @Override
            public Object call() throws Exception {
                return execute();
            }

            public Integer execute() {
                String srcKey = String.format("%s/%s/%d%02d/%02d/%02d/PLAY%02d0000.m3u8", deviceId, OWN.own().getUserID(), prevYear, prevMonth, day, hour, hour);
                ObsClient currentObsClient = hour == 0 ? amClients.get(day - 1) : pmClients.get(day - 1);
                CopyObjectRequest copyObjectRequest = new CopyObjectRequest(name, String.format("%s/%s/%d%02d/%02d/%02d/%02d0000.m3u8", deviceId, OWN.own().getUserID(), prevYear, prevMonth, day, hour, hour), name, srcKey);
                ObjectMetadata metadata = new ObjectMetadata();
                metadata.setContentType("application/vnd.apple.mpegurl");
                copyObjectRequest.setNewObjectMetadata(metadata);
                try {
                    CopyObjectResult result = currentObsClient.copyObject(copyObjectRequest);
                    if (result.getStatusCode() != 200) {
                        countDown(preArchiveTasks, day);
                        Log.i("ContosoCam", "devid:" + deviceId + "--prearchivecloudreordlistwithday error:" + day);
                        preMonthRecordFlags[day - 1] = 0;
                    } else {
                        Log.i("ContosoCam", "devid:" + deviceId + "--prearchivecloudreordlistwithday resp:" + day);
                        countDown(preArchiveTasks, day);
                    }
                } catch (Exception e) {
                    countDown(preArchiveTasks, day);
                    Log.i("ContosoCam", "devid:" + deviceId + "--prearchivecloudreordlistwithday error:" + day);
                    preMonthRecordFlags[day - 1] = 0;
                }
                return 0;
            }
        });
    }

    /**
     * Starts the current- and previous-month listings with one job per bucket, each job listing
     * both months. It runs only while no merged flags exist and monthFlagsReady is false, which is
     * the first call, or a later one after a listing failed before any merge. Both counters are
     * set to 3 before any job is queued, so the merge waits for all three.
     */
    private void fetchMonthFlags(String did, int year, int month) {
        Log.i("ContosoCam", "getCloudMonthFlag start");
        if (monthRecordFlags == null && !monthFlagsReady) {
            monthFlagsReady = true;
            preMonthFlagsReady = true;
            pendingMonthFlagFetches = 3;
            pendingPreMonthFlagFetches = 3;
            // Each submit is skipped once the pool has terminated; the counters are already set by
            // then.
            if(executor.isTerminated()){
                return;
            }
            executor.submit(new Callable() {
                @Override
                public Object call() throws Exception {
                    return execute();
                }
                public Integer execute() {
                    listMonthObjects(did, "zhongsuo-3day-bucket", year, month);
                    return 0;
                }
            });

            if(executor.isTerminated()){
                return;
            }
            executor.submit(new Callable() {
                @Override
                public Object call() throws Exception {
                    return execute();
                }
                public Integer execute() {
                    listMonthObjects(did, "zhongsuo-seven-bucket", year, month);
                    return 0;
                }
            });

            if(executor.isTerminated()){
                return;
            }
            executor.submit(new Callable() {
                @Override
                public Object call() throws Exception {
                    return execute();
                }
                public Integer execute() {
                    listMonthObjects(did, "zhongsuo-month-bucket", year, month);
                    return 0;
                }
            });

        }
    }

    /**
     * Lists the folders under device/user/YYYYMM/ with '/' as delimiter, so the common prefixes
     * hold one entry per day folder. Only when the current month's listing returns 200 does it
     * work out the previous month from queryMonth and list that with prevObsClient. Example:
     * queryMonth 1 gives month 12 of the year before.
     */
    private void listMonthObjects(String did, String bucketName, int year, int month){
        try{
            ListObjectsRequest request = new ListObjectsRequest(bucketName);
            request.setDelimiter("/");
            String prefix = String.format("%s/%s/%d%02d/", did, OWN.own().getUserID(), year, month);
            request.setPrefix(prefix);

            ObjectListing result = client.listObjects(request);
            if (result.getStatusCode() == 200){
                recordMonthFlags(request, result, prefix);

                //上个月
                if (queryMonth == 1) {
                    prevYear = queryYear - 1;
                    prevMonth = 12;
                } else {
                    prevYear = queryYear;
                    prevMonth = queryMonth - 1;
                }

                // prevMonthDays feeds the windows in preArchiveDay; each of the three jobs writes
                // it.
                prevMonthDays = DateUtil.daysInMonth(String.format("%d-%02d-%02d", prevYear, prevMonth, 1));

                ListObjectsRequest preRequest = new ListObjectsRequest(bucketName);
                preRequest.setDelimiter("/");
                String prePrefix = String.format("%s/%s/%d%02d/", did, OWN.own().getUserID(), prevYear, prevMonth);
                preRequest.setPrefix(prePrefix);
                ObjectListing preResult = prevObsClient.listObjects(preRequest);

                if (preResult.getStatusCode() == 200){
                    recordPreMonthFlags(preRequest, preResult, prePrefix);
                }
                else
                {
                    Log.i("ContosoCam", "preresult.getStatusCode():" + preResult.getStatusCode());
                    preMonthFlagsReady = false;
                }
            }
            else
            {
                Log.i("ContosoCam", "result.getStatusCode():" + result.getStatusCode());
                // A failed listing clears the ready flag without lowering the pending count, so
                // the merge for that round does not run and getMonthRecordFlags keeps returning
                // zeros.
                monthFlagsReady = false;
            }
        } catch (Exception e) {
            Log.i("ContosoCam", "ListObjectsRequest Exception:" + e.getMessage());
            monthFlagsReady = false;
        }
    }

    /**
     * Turns one bucket's day folders into 32 flags stored as that bucket's array. A day is flagged
     * when it lies in 1 through the days of this month and currentDay - day is below the bucket's
     * limit: 4 for the 3-day bucket, 8 for the seven-day bucket, month length + 1 for the month
     * bucket. Example on day 10: the 3-day bucket flags days 7 to 10.
     */
    private synchronized void recordMonthFlags(ListObjectsRequest request, ObjectListing result, String prefix) {
        int maxdays = DateUtil.daysInMonthOf(DateUtil.now());
        byte[] newFlags = new byte[32];
        int deadline = 0; //截止时间
        String bucketName = request.getBucketName();
        switch (bucketName) {
            case "zhongsuo-3day-bucket":
                deadline = 1 + 3;
                break;
            case "zhongsuo-seven-bucket":
                deadline = 1 + 7;
                break;
            case "zhongsuo-month-bucket":
                deadline = maxdays + 1;
                break;
        }

        List<String> prefixes = result.getCommonPrefixes();
        for (String prefixItem : prefixes) {
            if (prefixItem != null) {
                // The prefix is cut off and slashes removed, so prefix + "05/" becomes "05" and
                // then 5. A non-numeric folder name throws out of this method before the pending
                // count drops, and the caller's catch clears monthFlagsReady.
                int day = Integer.parseInt(prefixItem.replace(prefix, "").replace(
                        "/", ""));
                if (day > 0 && day <= maxdays && currentDay - day < deadline) {
                    newFlags[day - 1] = 1;
                }
            }
        }

        if (request.getBucketName().equals("zhongsuo-3day-bucket")) {
            dayFlags = newFlags;
            Log.i("ContosoCam", "dev:" + deviceId + "-- daybucketmonthrecordflag:" + toHex(dayFlags));
        } else if (request.getBucketName().equals("zhongsuo-seven-bucket")) {
            weekFlags = newFlags;
            Log.i("ContosoCam", "dev:" + deviceId + "--weekbucketmonthrecordflag:" + toHex(weekFlags));
        } else if (request.getBucketName().contains("zhongsuo-month-bucket")) {
            monthFlags = newFlags;
            Log.i("ContosoCam", "dev:" + deviceId + "--monthbucketmonthrecordflag:" + toHex(monthFlags));
        }

        // This method holds the instance lock, so the three jobs decrement one at a time and the
        // one that brings the count to 0 performs the merge.
        pendingMonthFlagFetches -= 1;
        if (pendingMonthFlagFetches == 0) {
            // The merged flags are written into the 3-day array itself, which then serves as
            // monthRecordFlags; only the first maxdays slots are rewritten. archiveCloudRecords
            // then runs on this job's thread while the lock is still held.
            monthRecordFlags = dayFlags;
            for (int i = 0; i < maxdays; i++) {
                boolean isplay = dayFlags[i] == 1 || weekFlags[i] == 1 || monthFlags[i] == 1;
                monthRecordFlags[i] = (byte)(isplay ? 1 : 0);
            }
            monthFlagsReady = true;
            Log.i("ContosoCam", "dev:" + deviceId + "--monthrecordflag:" + toHex(monthRecordFlags));
            archiveCloudRecords();
        } else {
            Log.i("ContosoCam", "getmonthflagtime error:" + pendingMonthFlagFetches);
        }
    }

    /**
     * Previous-month version: maxdays is that month's last day, and a day is flagged when it falls
     * in the last deadline days, day > maxdays - deadline. Limits are 4 and 8 for the two shorter
     * buckets; the month bucket's (maxdays + 1) - currentDay grows the earlier today is. Example:
     * a 30-day month with today day 10 gives the month bucket deadline 21 and flags days 10 to 30.
     */
    private synchronized void recordPreMonthFlags(ListObjectsRequest request, ObjectListing result, String prefix) {
        int maxdays = DateUtil.lastDayOfMonth(String.format("%d-%02d-%02d", prevYear, prevMonth, 1));
        byte[] newFlags = new byte[32];
        int deadline = 0; //截止时间

        String bucketName = request.getBucketName();
        switch (bucketName) {
            case "zhongsuo-3day-bucket":
                deadline = 4;
                break;
            case "zhongsuo-seven-bucket":
                deadline = 8;
                break;
            case "zhongsuo-month-bucket":
                deadline = (maxdays + 1) - currentDay;
                break;
        }

        List<String> prefixes = result.getCommonPrefixes();
        for (String prefixItem : prefixes) {
            if (prefixItem != null) {
                int day = Integer.parseInt(prefixItem.replace(prefix, "").replace(
                        "/", ""));
                if (day > maxdays - deadline && day <= maxdays) {
                    newFlags[day - 1] = 1;
                }
            }
        }

        if (request.getBucketName().equals("zhongsuo-3day-bucket")) {
            preDayFlags = newFlags;
            Log.i("ContosoCam", "dev:" + deviceId + "-- predaybucketmonthrecordflag:" + toHex(preDayFlags));
        } else if (request.getBucketName().equals("zhongsuo-seven-bucket")) {
            preWeekFlags = newFlags;
            Log.i("ContosoCam", "dev:" + deviceId + "--preweekbucketmonthrecordflag:" + toHex(preWeekFlags));
        } else if (request.getBucketName().contains("zhongsuo-month-bucket")) {
            preMonthFlags = newFlags;
            Log.i("ContosoCam", "dev:" + deviceId + "--premonthbucketmonthrecordflag:" + toHex(preMonthFlags));
        }

        pendingPreMonthFlagFetches -= 1;
        if (pendingPreMonthFlagFetches == 0) {
            // As for the current month, the merge overwrites the 3-day array in place and exposes
            // it as preMonthRecordFlags.
            preMonthRecordFlags = preDayFlags;
            for (int i = 0; i < maxdays; i++) {
                boolean isplay = preDayFlags[i] == 1 || preWeekFlags[i] == 1 || preMonthFlags[i] == 1;
                preMonthRecordFlags[i] = (byte)(isplay ? 1 : 0);
            }
            preMonthFlagsReady = true;
            Log.i("ContosoCam", "dev:" + deviceId + "days:" + maxdays + "lastday:" + (maxdays - deadline) + "--premonthrecordflag:" + toHex(preMonthRecordFlags));
            // The scan covers the widest window of the three buckets, so the first day scanned
            // does not depend on completion order. Example: a 31-day month on day 10 scans days
            // 10..31.
            cleanPreMonthCache(maxdays, maxdays + 1 - Math.max(8, (maxdays + 1) - currentDay));
        }
    }

    /**
     * Reads the whole playlist into memory in 1 KB chunks, appends the end tag unless it ends with
     * it already, and uploads it back. On a 200 response it caches the text. isPre selects the
     * previous-month counter and the previous-month cache keys.
     */
    private void downloadDayAm(int day, String srcKey, ObsClient currentObsClient, boolean isPre) {
        GetObjectRequest request = new GetObjectRequest("zhongsuo-3day-bucket", srcKey);
        Log.i("ContosoCam", "dev:" + deviceId + "--day上午 下载m3u8 getObject start day:" + day);
        DebugLog.log("----onDayAM request:" + request);
        try {
            // Runs on the calling thread: listCloudKeys calls it directly and archiveHour from a
            // pool thread, so the read and the upload both block that thread.
            ObsObject download = currentObsClient.getObject(request);
            if (download != null) {
                InputStream input = download.getObjectContent();
                if (input != null) {
                    byte[] b = new byte[1024];
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int len;
                    while ((len = input.read(b)) != -1) {
                        bos.write(b, 0, len);
                    }
                    Log.i("ContosoCam", "dev:" + deviceId + "--day上午 下载m3u8 getObject end day:" + day + "length:" + bos.size());
                    // Appending the HLS end tag marks the playlist as complete; a playlist that
                    // already ends with it is left as it is. The object is then uploaded back over
                    // the same source key.
                    byte[] data = "#EXT-X-ENDLIST".getBytes();
                    if (!bos.toString().endsWith("#EXT-X-ENDLIST"))
                        bos.write(data);
                    PutObjectRequest putObjectRequest = new PutObjectRequest("zhongsuo-3day-bucket", srcKey);
                    putObjectRequest.setInput(new ByteArrayInputStream(bos.toByteArray()));
                    ObjectMetadata metadata = new ObjectMetadata();
                    metadata.setContentType("application/vnd.apple.mpegurl");
                    putObjectRequest.setMetadata(metadata);
                    PutObjectResult result = currentObsClient.putObject(putObjectRequest);
                    if (result.getStatusCode() == 200) {

                        // today compares the current date with the query fields and day. Today's
                        // text goes to a tempday key; any other day goes to its 03 key and the
                        // tempday key is blanked, so listCloudKeys finds past days only under the
                        // code key. Example: today day 10 writes
                        // tempday_user_device_year_MM_10_00.
                        boolean today = currentYear == queryYear && currentMonth == queryMonth && currentDay == day;
                        Log.i("ContosoCam", "dev:" + deviceId + "--day上午 上传m3u8 end day:" + day + "length:" + bos.size());
                        String archiveContent = new String(bos.toByteArray(), StandardCharsets.UTF_8);
                        Prefs.putString(today ?
                                        String.format("%s_%s_%s_%d_%02d_%02d_00",
                                                "tempday", OWN.own().getUserID(), deviceId, queryYear, queryMonth, day)
                                        : String.format("%s_%s_%s_%d_%02d_%02d_00",
                                        "03", OWN.own().getUserID(), deviceId, isPre ? prevYear : queryYear, isPre ? prevMonth : queryMonth, day),
                                archiveContent);
                        if (!today)//历史日期
                        {
                            Prefs.putString(String.format("%s_%s_%s_%d_%02d_%02d_00",
                                    "tempday", OWN.own().getUserID(), deviceId, isPre ? prevYear : queryYear, isPre ? prevMonth : queryMonth, day), "");
                        }
                        // The counter drops only after the cache write, so when notifyDayReady
                        // sees 0 the text is already stored for it to read.
                        if (isPre) {
                            preDownloads[day - 1] -= 1;
                        } else {
                            currentDownloads[day - 1] -= 1;
                        }
                        notifyDayReady(day);
                    }

                    bos.close();
                    input.close();
                } else {
                    // A missing body, or a missing object below, still lowers the counter and
                    // notifies, so the count of 6 set by listCloudKeys can reach 0.
                    if (isPre) {
                        preDownloads[day - 1] -= 1;
                    } else {
                        currentDownloads[day - 1] -= 1;
                    }
                    notifyDayReady(day);
                }
            } else {
                if (isPre) {
                    preDownloads[day - 1] -= 1;
                } else {
                    currentDownloads[day - 1] -= 1;
                }
                notifyDayReady(day);
            }
        } catch (Exception e) {
            // A read or upload that throws is counted as finished in the same way, then its stack
            // trace is printed.
            if (isPre) {
                preDownloads[day - 1] -= 1;
            } else {
                currentDownloads[day - 1] -= 1;
            }
            notifyDayReady(day);
            e.printStackTrace();
        }
    }

    /**
     * Same read, end-tag and upload steps for the morning playlist in the seven-day bucket; the
     * text is cached under tempweek for today or 07 otherwise, with the year and month taken from
     * prevYear and prevMonth when isPre is set, the same choice used for its temp key.
     */
    private void downloadWeekAm(int day, String srcKey, ObsClient currentObsClient, boolean isPre) {
        GetObjectRequest request = new GetObjectRequest("zhongsuo-seven-bucket", srcKey);
        Log.i("ContosoCam", "dev:" + deviceId + "--week上午 下载m3u8 getObject start day:" + day);
        DebugLog.log("----onWeekAM request:" + request);
        try {
            ObsObject download = currentObsClient.getObject(request);
            if (download != null) {
                InputStream input = download.getObjectContent();
                if (input != null) {
                    byte[] b = new byte[1024];
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int len;
                    while ((len = input.read(b)) != -1) {
                        bos.write(b, 0, len);
                    }
                    Log.i("ContosoCam", "dev:" + deviceId + "--week上午 下载m3u8 getObject end day:" + day + "length:" + bos.size());
                    byte[] data = "#EXT-X-ENDLIST".getBytes();
                    if (!bos.toString().endsWith("#EXT-X-ENDLIST"))
                        bos.write(data);
                    PutObjectRequest putObjectRequest = new PutObjectRequest("zhongsuo-seven-bucket", srcKey);
                    putObjectRequest.setInput(new ByteArrayInputStream(bos.toByteArray()));
                    ObjectMetadata metadata = new ObjectMetadata();
                    metadata.setContentType("application/vnd.apple.mpegurl");
                    putObjectRequest.setMetadata(metadata);
                    PutObjectResult result = currentObsClient.putObject(putObjectRequest);
                    if (result.getStatusCode() == 200) {

                        boolean today = currentYear == queryYear && currentMonth == queryMonth && currentDay == day;
                        Log.i("ContosoCam", "dev:" + deviceId + "--week上午 上传m3u8 end day:" + day + "length:" + bos.size());
                        String archiveContent = new String(bos.toByteArray(), StandardCharsets.UTF_8);
                        Prefs.putString(today ?
                                        String.format("%s_%s_%s_%d_%02d_%02d_00",
                                                "tempweek", OWN.own().getUserID(), deviceId, isPre ? prevYear : queryYear, isPre ? prevMonth : queryMonth, day)
                                        : String.format("%s_%s_%s_%d_%02d_%02d_00",
                                        "07", OWN.own().getUserID(), deviceId, isPre ? prevYear : queryYear, isPre ? prevMonth : queryMonth, day),
                                archiveContent);
                        if (!today)//历史日期
                        {
                            Prefs.putString(String.format("%s_%s_%s_%d_%02d_%02d_00",
                                    "tempweek", OWN.own().getUserID(), deviceId, isPre ? prevYear : queryYear, isPre ? prevMonth : queryMonth, day), "");
                        }

                        if (isPre) {
                            preDownloads[day - 1] -= 1;
                        } else {
                            currentDownloads[day - 1] -= 1;
                        }
                        notifyDayReady(day);
                    }

                    bos.close();
                    input.close();
                } else {
                    if (isPre) {
                        preDownloads[day - 1] -= 1;
                    } else {
                        currentDownloads[day - 1] -= 1;
                    }
                    notifyDayReady(day);
                }
            } else {
                if (isPre) {
                    preDownloads[day - 1] -= 1;
                } else {
                    currentDownloads[day - 1] -= 1;
                }
                notifyDayReady(day);
            }
        } catch (Exception e) {
            if (isPre) {
                preDownloads[day - 1] -= 1;
            } else {
                currentDownloads[day - 1] -= 1;
            }

            notifyDayReady(day);
            e.printStackTrace();
        }
    }

    /**
     * Month-bucket counterpart of the morning download, caching under tempmonth for today or 30
     * otherwise; a thrown error lowers the counter and notifies without printing the stack trace.
     */
    private void downloadMonthAm(int day, String srcKey, ObsClient currentObsClient, boolean isPre) {
        GetObjectRequest request = new GetObjectRequest("zhongsuo-month-bucket", srcKey);
        Log.i("ContosoCam", "dev:" + deviceId + "--month上午 下载m3u8 getObject start day:" + day);
        DebugLog.log("----onMonthAM request:" + request);
        try {
            ObsObject download = currentObsClient.getObject(request);
            if (download != null) {
                InputStream input = download.getObjectContent();
                if (input != null) {
                    byte[] b = new byte[1024];
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int len;
                    while ((len = input.read(b)) != -1) {
                        bos.write(b, 0, len);
                    }
                    Log.i("ContosoCam", "dev:" + deviceId + "--month上午 下载m3u8 getObject end day:" + day + "length:" + bos.size());
                    byte[] data = "#EXT-X-ENDLIST".getBytes();
                    if (!bos.toString().endsWith("#EXT-X-ENDLIST"))
                        bos.write(data);
                    PutObjectRequest putObjectRequest = new PutObjectRequest("zhongsuo-month-bucket", srcKey);
                    putObjectRequest.setInput(new ByteArrayInputStream(bos.toByteArray()));
                    ObjectMetadata metadata = new ObjectMetadata();
                    metadata.setContentType("application/vnd.apple.mpegurl");
                    putObjectRequest.setMetadata(metadata);
                    PutObjectResult result = currentObsClient.putObject(putObjectRequest);
                    if (result.getStatusCode() == 200) {

                        boolean today = currentYear == queryYear && currentMonth == queryMonth && currentDay == day;
                        Log.i("ContosoCam", "dev:" + deviceId + "--month上午 上传m3u8 end day:" + day + "length:" + bos.size());
                        String archiveContent = new String(bos.toByteArray(), StandardCharsets.UTF_8);
                        Prefs.putString(today ?
                                        String.format("%s_%s_%s_%d_%02d_%02d_00",
                                                "tempmonth", OWN.own().getUserID(), deviceId, isPre ? prevYear : queryYear, isPre ? prevMonth : queryMonth, day)
                                        : String.format("%s_%s_%s_%d_%02d_%02d_00",
                                        "30", OWN.own().getUserID(), deviceId, isPre ? prevYear : queryYear, isPre ? prevMonth : queryMonth, day),
                                archiveContent);
                        if (!today)//历史日期
                        {
                            Prefs.putString(String.format("%s_%s_%s_%d_%02d_%02d_00",
                                    "tempmonth", OWN.own().getUserID(), deviceId, isPre ? prevYear : queryYear, isPre ? prevMonth : queryMonth, day), "");
                        }

                        if (isPre) {
                            preDownloads[day - 1] -= 1;
                        } else {
                            currentDownloads[day - 1] -= 1;
                        }
                        notifyDayReady(day);
                    }

                    bos.close();
                    input.close();
                } else {
                    if (isPre) {
                        preDownloads[day - 1] -= 1;
                    } else {
                        currentDownloads[day - 1] -= 1;
                    }

                    notifyDayReady(day);
                }
            } else {
                if (isPre) {
                    preDownloads[day - 1] -= 1;
                } else {
                    currentDownloads[day - 1] -= 1;
                }

                notifyDayReady(day);
            }
        } catch (Exception e) {
            if (isPre) {
                preDownloads[day - 1] -= 1;
            } else {
                currentDownloads[day - 1] -= 1;
            }
            notifyDayReady(day);
        }
    }

    /**
     * Afternoon counterpart of downloadDayAm: the PLAY key passed in names the hour-12 playlist,
     * and its cache keys end in _12 instead of _00.
     */
    private void downloadDayPm(int day, String srcKey, ObsClient currentObsClient, boolean isPre) {
        GetObjectRequest request = new GetObjectRequest("zhongsuo-3day-bucket", srcKey);
        Log.i("ContosoCam", "dev:" + deviceId + "--day下午 下载m3u8 getObject start day:" + day);
        DebugLog.log("----onDayPM request:" + request);
        try {
            ObsObject download = currentObsClient.getObject(request);
            if (download != null) {
                InputStream input = download.getObjectContent();
                if (input != null) {
                    byte[] b = new byte[1024];
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int len;
                    while ((len = input.read(b)) != -1) {
                        bos.write(b, 0, len);
                    }
                    Log.i("ContosoCam", "dev:" + deviceId + "--day下午 下载m3u8 getObject end day:" + day + "length:" + bos.size());
                    byte[] data = "#EXT-X-ENDLIST".getBytes();
                    if (!bos.toString().endsWith("#EXT-X-ENDLIST"))
                        bos.write(data);
                    PutObjectRequest putObjectRequest = new PutObjectRequest("zhongsuo-3day-bucket", srcKey);
                    putObjectRequest.setInput(new ByteArrayInputStream(bos.toByteArray()));
                    ObjectMetadata metadata = new ObjectMetadata();
                    metadata.setContentType("application/vnd.apple.mpegurl");
                    putObjectRequest.setMetadata(metadata);
                    PutObjectResult result = currentObsClient.putObject(putObjectRequest);
                    if (result.getStatusCode() == 200) {

                        boolean today = currentYear == queryYear && currentMonth == queryMonth && currentDay == day;
                        Log.i("ContosoCam", "dev:" + deviceId + "--day下午 上传m3u8 end day:" + day + "length:" + bos.size());
                        String archiveContent = new String(bos.toByteArray(), StandardCharsets.UTF_8);
                        Prefs.putString(today ?
                                        String.format("%s_%s_%s_%d_%02d_%02d_12",
                                                "tempday", OWN.own().getUserID(), deviceId, queryYear, queryMonth, day)
                                        : String.format("%s_%s_%s_%d_%02d_%02d_12",
                                        "03", OWN.own().getUserID(), deviceId, isPre ? prevYear : queryYear, isPre ? prevMonth : queryMonth, day),
                                archiveContent);
                        if (!today)//历史日期
                        {
                            Prefs.putString(String.format("%s_%s_%s_%d_%02d_%02d_12",
                                    "tempday", OWN.own().getUserID(), deviceId, isPre ? prevYear : queryYear, isPre ? prevMonth : queryMonth, day), "");
                        }

                        if (isPre) {
                            preDownloads[day - 1] -= 1;
                        } else {
                            currentDownloads[day - 1] -= 1;
                        }
                        notifyDayReady(day);
                    }

                    bos.close();
                    input.close();
                } else {
                    if (isPre) {
                        preDownloads[day - 1] -= 1;
                    } else {
                        currentDownloads[day - 1] -= 1;
                    }
                    notifyDayReady(day);
                }
            } else {
                if (isPre) {
                    preDownloads[day - 1] -= 1;
                } else {
                    currentDownloads[day - 1] -= 1;
                }
                notifyDayReady(day);
            }
        } catch (Exception e) {
            if (isPre) {
                preDownloads[day - 1] -= 1;
            } else {
                currentDownloads[day - 1] -= 1;
            }

            notifyDayReady(day);
        }
    }

    /**
     * Afternoon counterpart for the seven-day bucket, caching under tempweek or 07 with keys
     * ending in _12.
     */
    private void downloadWeekPm(int day, String srcKey, ObsClient currentObsClient, boolean isPre) {
        GetObjectRequest request = new GetObjectRequest("zhongsuo-seven-bucket", srcKey);
        Log.i("ContosoCam", "dev:" + deviceId + "--week下午 下载m3u8 getObject start day:" + day);
        DebugLog.log("----onWeekPM request:" + request);
        try {
            ObsObject download = currentObsClient.getObject(request);
            if (download != null) {
                InputStream input = download.getObjectContent();
                if (input != null) {
                    byte[] b = new byte[1024];
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int len;
                    while ((len = input.read(b)) != -1) {
                        bos.write(b, 0, len);
                    }
                    Log.i("ContosoCam", "dev:" + deviceId + "--week下午 下载m3u8 getObject end day:" + day + "length:" + bos.size());
                    byte[] data = "#EXT-X-ENDLIST".getBytes();
                    if (!bos.toString().endsWith("#EXT-X-ENDLIST"))
                        bos.write(data);
                    PutObjectRequest putObjectRequest = new PutObjectRequest("zhongsuo-seven-bucket", srcKey);
                    putObjectRequest.setInput(new ByteArrayInputStream(bos.toByteArray()));
                    ObjectMetadata metadata = new ObjectMetadata();
                    metadata.setContentType("application/vnd.apple.mpegurl");
                    putObjectRequest.setMetadata(metadata);
                    PutObjectResult result = currentObsClient.putObject(putObjectRequest);
                    if (result.getStatusCode() == 200) {

                        boolean today = currentYear == queryYear && currentMonth == queryMonth && currentDay == day;
                        Log.i("ContosoCam", "dev:" + deviceId + "--week下午 上传m3u8 end day:" + day + "length:" + bos.size());
                        String archiveContent = new String(bos.toByteArray(), StandardCharsets.UTF_8);
                        Prefs.putString(today ?
                                        String.format("%s_%s_%s_%d_%02d_%02d_12",
                                                "tempweek", OWN.own().getUserID(), deviceId, isPre ? prevYear : queryYear, isPre ? prevMonth : queryMonth, day)
                                        : String.format("%s_%s_%s_%d_%02d_%02d_12",
                                        "07", OWN.own().getUserID(), deviceId, isPre ? prevYear : queryYear, isPre ? prevMonth : queryMonth, day),
                                archiveContent);
                        if (!today)//历史日期
                        {
                            Prefs.putString(String.format("%s_%s_%s_%d_%02d_%02d_12",
                                    "tempweek", OWN.own().getUserID(), deviceId, isPre ? prevYear : queryYear, isPre ? prevMonth : queryMonth, day), "");
                        }
                        if (isPre) {
                            preDownloads[day - 1] -= 1;
                        } else {
                            currentDownloads[day - 1] -= 1;
                        }
                        notifyDayReady(day);
                    }

                    bos.close();
                    input.close();
                } else {
                    if (isPre) {
                        preDownloads[day - 1] -= 1;
                    } else {
                        currentDownloads[day - 1] -= 1;
                    }
                    notifyDayReady(day);
                }
            } else {
                if (isPre) {
                    preDownloads[day - 1] -= 1;
                } else {
                    currentDownloads[day - 1] -= 1;
                }
                notifyDayReady(day);
            }
        } catch (Exception e) {
            if (isPre) {
                preDownloads[day - 1] -= 1;
            } else {
                currentDownloads[day - 1] -= 1;
            }

            notifyDayReady(day);
        }
    }

    /**
     * Afternoon counterpart for the month bucket, caching under tempmonth or 30 with keys ending
     * in _12. Here a non-200 upload also lowers the counter and notifies, as every other outcome
     * does.
     */
    private void downloadMonthPm(int day, String srcKey, ObsClient currentObsClient, boolean isPre) {
        GetObjectRequest request = new GetObjectRequest("zhongsuo-month-bucket", srcKey);
        Log.i("ContosoCam", "dev:" + deviceId + "--month下午 下载m3u8 getObject start day:" + day);
        DebugLog.log("----onMonthPM request:" + request);
        try {
            ObsObject download = currentObsClient.getObject(request);
            if (download != null) {
                InputStream input = download.getObjectContent();
                if (input != null) {
                    byte[] b = new byte[1024];
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int len;
                    while ((len = input.read(b)) != -1) {
                        bos.write(b, 0, len);
                    }
                    Log.i("ContosoCam", "dev:" + deviceId + "--month下午 下载m3u8 getObject end day:" + day + "length:" + bos.size());
                    byte[] data = "#EXT-X-ENDLIST".getBytes();
                    if (!bos.toString().endsWith("#EXT-X-ENDLIST"))
                        bos.write(data);
                    PutObjectRequest putObjectRequest = new PutObjectRequest("zhongsuo-month-bucket", srcKey);
                    putObjectRequest.setInput(new ByteArrayInputStream(bos.toByteArray()));
                    ObjectMetadata metadata = new ObjectMetadata();
                    metadata.setContentType("application/vnd.apple.mpegurl");
                    putObjectRequest.setMetadata(metadata);
                    PutObjectResult result = currentObsClient.putObject(putObjectRequest);
                    if (result.getStatusCode() == 200) {

                        boolean today = currentYear == queryYear && currentMonth == queryMonth && currentDay == day;
                        Log.i("ContosoCam", "dev:" + deviceId + "--month下午 上传m3u8 end day:" + day + "length:" + bos.size());
                        String archiveContent = new String(bos.toByteArray(), StandardCharsets.UTF_8);
                        Prefs.putString(today ?
                                        String.format("%s_%s_%s_%d_%02d_%02d_12",
                                                "tempmonth", OWN.own().getUserID(), deviceId, isPre ? prevYear : queryYear, isPre ? prevMonth : queryMonth, day)
                                        : String.format("%s_%s_%s_%d_%02d_%02d_12",
                                        "30", OWN.own().getUserID(), deviceId, isPre ? prevYear : queryYear, isPre ? prevMonth : queryMonth, day),
                                archiveContent);
                        if (!today)//历史日期
                        {
                            Prefs.putString(String.format("%s_%s_%s_%d_%02d_%02d_12",
                                    "tempmonth", OWN.own().getUserID(), deviceId, isPre ? prevYear : queryYear, isPre ? prevMonth : queryMonth, day), "");
                        }
                        if (isPre) {
                            preDownloads[day - 1] -= 1;
                        } else {
                            currentDownloads[day - 1] -= 1;
                        }
                        notifyDayReady(day);
                    } else {
                        if (isPre) {
                            preDownloads[day - 1] -= 1;
                        } else {
                            currentDownloads[day - 1] -= 1;
                        }
                        notifyDayReady(day);
                    }

                    bos.close();
                    input.close();
                } else {
                    if (isPre) {
                        preDownloads[day - 1] -= 1;
                    } else {
                        currentDownloads[day - 1] -= 1;
                    }

                    notifyDayReady(day);
                }
            } else {
                if (isPre) {
                    preDownloads[day - 1] -= 1;
                } else {
                    currentDownloads[day - 1] -= 1;
                }

                notifyDayReady(day);
            }
        } catch (Exception e) {
            if (isPre) {
                preDownloads[day - 1] -= 1;
            } else {
                currentDownloads[day - 1] -= 1;
            }

            notifyDayReady(day);
        }
    }

    /**
     * Writes each byte as hexadecimal without padding, so flag bytes 0 and 1 give one character
     * each: {1, 0, 1} becomes "101". Null or empty input gives null; the callers only log the
     * result.
     */
    private String toHex(byte bytes[]) {
        StringBuilder buf = new StringBuilder();
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (byte aByte : bytes) {
            int b = 0x00FF & aByte;
            buf.append(Integer.toHexString(b));
        }
        return buf.toString();
    }

    /**
     * Returns the merged flags for the current month, and for any other year and month the
     * previous-month flags, without checking which month was asked for. Before a merge, or after a
     * failed listing, a new zero array of 32 is returned; otherwise the field's own array is
     * returned, so later writes by archiveHour and preArchiveHour show through to the caller.
     */
    public byte[] getMonthRecordFlags(int year, int month) {
        if (year == currentYear && month == currentMonth) {
            if (monthRecordFlags != null && monthFlagsReady) {
                Log.i("ContosoCam", "getcloud monthrecordflag:" + toHex(monthRecordFlags));
                return monthRecordFlags;
            }
            else {
                Log.i("ContosoCam", "getcloud isgetmonthflag:" + monthFlagsReady + "--monthrecordflag:" + toHex(monthRecordFlags));
                return new byte[32];
            }
        } else {

            if (preMonthRecordFlags != null && preMonthFlagsReady) {
                Log.i("ContosoCam", "getcloud premonthrecordflag:" + toHex(preMonthRecordFlags));
                return preMonthRecordFlags;
            }
            else
            {
                Log.i("ContosoCam", "getcloud preisgetmonthflag:" + preMonthFlagsReady + "--premonthrecordflag:" + toHex(preMonthRecordFlags));
                return new byte[32];
            }
        }
    }

    /**
     * Blocks the calling thread, polling every 100 ms, until the day's copy counter for the
     * current or previous month is no longer positive, then records the query date. A past day
     * with any cached text returns its six texts in the listener's order; otherwise the list comes
     * back empty and the playlists are fetched on this thread, with results reported through
     * notifyDayReady.
     */
    public ArrayList<String> listCloudKeys(int year, int month, int day) {
        boolean today = currentYear == year && currentMonth == month && currentDay == day;

        ArrayList<String> keys = new ArrayList<>();

        if (currentYear == year && currentMonth == month) {

            // An interrupt is logged and the wait goes on.
            while (archiveTasks[day - 1] > 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.i("ContosoCam", "getcloudlistwithyear err:" + e);
                }
            }
        } else {
            while (preArchiveTasks[day - 1] > 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.i("ContosoCam", "pregetcloudlistwithyear err:" + e);
                }
            }
        }

        // These query fields are shared with the download tasks, which build their cache keys
        // from them. Archive copies take their object keys from the current month instead.
        queryYear = year;
        queryMonth = month;
        queryDay = day;

        Log.i("ContosoCam", "getcloudlistwithyear:" + queryYear + "month:" + queryMonth + "day:" + queryDay);

        String dayKey = Prefs.getString3(String.format("%s_%s_%s_%d_%02d_%02d_00",
                today ? "tempday" : "03", OWN.own().getUserID(), deviceId, queryYear, queryMonth, queryDay), "");
        keys.add(dayKey);
        String dayKey1 = Prefs.getString3(String.format("%s_%s_%s_%d_%02d_%02d_12",
                today ? "tempday" : "03", OWN.own().getUserID(), deviceId, queryYear, queryMonth, queryDay), "");
        keys.add(dayKey1);
        String weekKey = Prefs.getString3(String.format("%s_%s_%s_%d_%02d_%02d_00",
                today ? "tempweek" : "07", OWN.own().getUserID(), deviceId, queryYear, queryMonth, queryDay), "");
        keys.add(weekKey);
        String weekKey1 = Prefs.getString3(String.format("%s_%s_%s_%d_%02d_%02d_12",
                today ? "tempweek" : "07", OWN.own().getUserID(), deviceId, queryYear, queryMonth, queryDay), "");
        keys.add(weekKey1);
        String monthKey = Prefs.getString3(String.format("%s_%s_%s_%d_%02d_%02d_00",
                today ? "tempmonth" : "30", OWN.own().getUserID(), deviceId, queryYear, queryMonth, queryDay), "");
        keys.add(monthKey);
        String monthKey1 = Prefs.getString3(String.format("%s_%s_%s_%d_%02d_%02d_12",
                today ? "tempmonth" : "30", OWN.own().getUserID(), deviceId, queryYear, queryMonth, queryDay), "");
        keys.add(monthKey1);

        boolean isready = dayKey.length() > 0 || dayKey1.length() > 0 || weekKey.length() > 0 || weekKey1.length() > 0 || monthKey.length() > 0 || monthKey1.length() > 0;
        // Today is fetched again even with cached text, so the latest playlist is used.
        if (!today && isready) {
            return keys;
        } else {
            keys.clear();

            ObsClient currentObsClient = amClients.get(day - 1);
            ObsClient currentObsClient1 = pmClients.get(day - 1);

            // A year and month other than the current ones count as the previous month, selecting
            // preDownloads and the prevYear and prevMonth cache keys.
            boolean isPre = !(currentYear == year && currentMonth == month);
            // The counter starts at 6, three buckets times two halves; each download lowers it by
            // 1 as it ends, and an absent bucket subtracts 2.
            if (!isPre)
                currentDownloads[day - 1] = 6;
            else
                preDownloads[day - 1] = 6;

            // Both halves read the PLAY playlists for the query date, and the downloads run one
            // after another on this thread.
            String srcKey = String.format("%s/%s/%d%02d/%02d/%02d/PLAY%02d0000.m3u8", deviceId, OWN.own().getUserID(), queryYear, queryMonth, day, 0, 0);
            String srcKey1 = String.format("%s/%s/%d%02d/%02d/%02d/PLAY%02d0000.m3u8", deviceId, OWN.own().getUserID(), queryYear, queryMonth, day, 12, 12);
            if (bucketConfig.contains("zhongsuo-3day-bucket"))  //3天
            {
                downloadDayAm(day, srcKey, currentObsClient, isPre);
                downloadDayPm(day, srcKey1, currentObsClient1, isPre);
            } else {
                if (!isPre)
                    currentDownloads[day - 1] -= 2;
                else
                    preDownloads[day - 1] -= 2;
            }

            if (bucketConfig.contains("zhongsuo-seven-bucket"))   //七天
            {
                downloadWeekAm(day, srcKey, currentObsClient, isPre);
                downloadWeekPm(day, srcKey1, currentObsClient1, isPre);
            } else {
                if (!isPre)
                    currentDownloads[day - 1] -= 2;
                else
                    preDownloads[day - 1] -= 2;
            }

            if (bucketConfig.contains("zhongsuo-month-bucket"))  //周期内
            {
                downloadMonthAm(day, srcKey, currentObsClient, isPre);
                downloadMonthPm(day, srcKey1, currentObsClient1, isPre);
            } else {
                if (!isPre)
                    currentDownloads[day - 1] -= 2;
                else
                    preDownloads[day - 1] -= 2;
                // The download methods notify after each change, but when the month bucket is
                // absent the last change is this subtraction, so an extra notice is needed for 0
                // to be seen. Example with only the 3-day bucket: 6, two downloads bring it to 4,
                // the seven-day subtraction to 2, this one to 0, and this call fires.
                notifyDayReady(day);
            }
        }
        return keys;
    }

    /**
     * Acts only when the download counter of the query month, current or previous, is 0 for the
     * day. It reads the day's six cached texts, from the temp keys when the query date is today,
     * and passes them to the listener unless a refresh pass is archiving. Reaching this for today
     * also sets todayArchiveQueued, which stops archiveCloudRecords from forcing today again.
     */
    private void notifyDayReady(int day) {
        boolean isReady = false;

        if (currentYear == queryYear && currentMonth == queryMonth) {
            if (currentDownloads[day - 1] == 0)
                isReady = true;
        } else {
            if (preDownloads[day - 1] == 0)
                isReady = true;
        }

        if (isReady) {
            boolean today = currentYear == queryYear && currentMonth == queryMonth && currentDay == queryDay;
            String dayKey;
            if (today)
                dayKey = String.format("%s_%s_%s_%d_%02d_%02d_00",
                        "tempday", OWN.own().getUserID(), deviceId, queryYear, queryMonth, day);
            else
                dayKey = String.format("%s_%s_%s_%d_%02d_%02d_00",
                        "03", OWN.own().getUserID(), deviceId, queryYear, queryMonth, day);
            String dayValue = Prefs.getString3(dayKey, "");

            String dayKey1 = Prefs.getString3(today ?
                            String.format("%s_%s_%s_%d_%02d_%02d_12",
                                    "tempday", OWN.own().getUserID(), deviceId, queryYear, queryMonth, day)
                            : String.format("%s_%s_%s_%d_%02d_%02d_12",
                            "03", OWN.own().getUserID(), deviceId, queryYear, queryMonth, day),
                    "");

            String weekKey = Prefs.getString3(today ?
                            String.format("%s_%s_%s_%d_%02d_%02d_00",
                                    "tempweek", OWN.own().getUserID(), deviceId, queryYear, queryMonth, day)
                            : String.format("%s_%s_%s_%d_%02d_%02d_00",
                            "07", OWN.own().getUserID(), deviceId, queryYear, queryMonth, day),
                    "");

            String weekKey1 = Prefs.getString3(today ?
                            String.format("%s_%s_%s_%d_%02d_%02d_12",
                                    "tempweek", OWN.own().getUserID(), deviceId, queryYear, queryMonth, day)
                            : String.format("%s_%s_%s_%d_%02d_%02d_12",
                            "07", OWN.own().getUserID(), deviceId, queryYear, queryMonth, day),
                    "");

            String monthKey = Prefs.getString3(today ?
                            String.format("%s_%s_%s_%d_%02d_%02d_00",
                                    "tempmonth", OWN.own().getUserID(), deviceId, queryYear, queryMonth, day)
                            : String.format("%s_%s_%s_%d_%02d_%02d_00",
                            "30", OWN.own().getUserID(), deviceId, queryYear, queryMonth, day),
                    "");

            String monthKey1 = Prefs.getString3(today ?
                            String.format("%s_%s_%s_%d_%02d_%02d_12",
                                    "tempmonth", OWN.own().getUserID(), deviceId, queryYear, queryMonth, day)
                            : String.format("%s_%s_%s_%d_%02d_%02d_12",
                            "30", OWN.own().getUserID(), deviceId, queryYear, queryMonth, day),
                    "");

            if (today) {
                todayArchiveQueued = true;
            }

            if(callback !=null && !archiving) {
                callback.onReady(dayValue, dayKey1, weekKey, weekKey1, monthKey, monthKey1, true, day);
            }
        }
    }

    /**
     * Deletes both halves' working and PLAY playlists for one day in all three buckets, then
     * blanks the six temp cache entries for that day. path must look like device/user/YYYYMM/DD/
     * with the trailing slash, since object names are appended directly and the split reads
     * device, user, year-month and day from its first four parts. Deletes that throw ObsException
     * are skipped.
     */
    private static void deleteDayObjects(ObsClient client, String path){
        ArrayList<Ts> keys = new ArrayList<>(12);
        keys.add(new Ts("zhongsuo-3day-bucket", path +"00/PLAY000000.m3u8"));
        keys.add(new Ts("zhongsuo-3day-bucket", path + "00/000000.m3u8"));
        keys.add(new Ts("zhongsuo-3day-bucket", path + "12/PLAY120000.m3u8"));
        keys.add(new Ts("zhongsuo-3day-bucket", path + "12/120000.m3u8"));

        keys.add(new Ts("zhongsuo-seven-bucket", path +"00/PLAY000000.m3u8"));
        keys.add(new Ts("zhongsuo-seven-bucket", path + "00/000000.m3u8"));
        keys.add(new Ts("zhongsuo-seven-bucket", path + "12/PLAY120000.m3u8"));
        keys.add(new Ts("zhongsuo-seven-bucket", path + "12/120000.m3u8"));

        keys.add(new Ts("zhongsuo-month-bucket", path +"00/PLAY000000.m3u8"));
        keys.add(new Ts("zhongsuo-month-bucket", path + "00/000000.m3u8"));
        keys.add(new Ts("zhongsuo-month-bucket", path + "12/PLAY120000.m3u8"));
        keys.add(new Ts("zhongsuo-month-bucket", path + "12/120000.m3u8"));

        for (Ts key : keys){
            try {
                client.deleteObject(key.bucketName, key.objectKey);
            }catch (ObsException e){
            }
        }

        // The third part yields the year from its first four characters and the month from the
        // next two; the keys then put user before device, the same order the download methods use.
        String[] terms = path.split("/");
        String year = terms[2].substring(0,4);
        String month = terms[2].substring(4,6);
        String day = terms[3];

        Prefs.putString(
                String.format("%s_%s_%s_%s_%s_%s_00",
                        "tempday", terms[1], terms[0], year, month, day), "");
        Prefs.putString(
                String.format("%s_%s_%s_%s_%s_%s_12",
                        "tempday", terms[1], terms[0], year, month, day), "");

        Prefs.putString(
                String.format("%s_%s_%s_%s_%s_%s_00",
                        "tempweek", terms[1], terms[0], year, month, day), "");
        Prefs.putString(
                String.format("%s_%s_%s_%s_%s_%s_12",
                        "tempweek", terms[1], terms[0], year, month, day), "");
        Prefs.putString(
                String.format("%s_%s_%s_%s_%s_%s_00",
                        "tempmonth", terms[1], terms[0], year, month, day), "");
        Prefs.putString(
                String.format("%s_%s_%s_%s_%s_%s_12",
                        "tempmonth", terms[1], terms[0], year, month, day), "");
    }

    /**
     * Deletes every entry the version listing returns under path in one bucket, up to 1000 per
     * page, following the key and version markers while the listing is truncated. Returns true
     * only when no batch reported per-key errors and no ObsException was thrown; a thrown
     * ObsException ends the pass with false.
     */
    private static boolean deleteBucketVersions(ObsClient client, String path, String bucket){
        ListVersionsRequest request = new ListVersionsRequest(bucket,1000);
        request.setPrefix(path);
        boolean complete = false;
        try {
            int errorCnt = 0;
            ListVersionsResult result;
            do {
                result = client.listVersions(request);
                DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(bucket);

                if (result.getVersions().length > 0) {
                    for (VersionOrDeleteMarker versionOrDeleteMarker : result.getVersions()) {
                        deleteObjectsRequest.addKeyAndVersion(versionOrDeleteMarker.getKey(), versionOrDeleteMarker.getVersionId());
                    }
                    DeleteObjectsResult deleteObjectsResult = client.deleteObjects(deleteObjectsRequest);
                    // Per-key failures inside a batch are summed across pages, so a single failure
                    // anywhere makes the pass incomplete.
                    errorCnt += deleteObjectsResult.getErrorResults().size();
                    request.setKeyMarker(result.getNextKeyMarker());
                    request.setVersionIdMarker(result.getNextVersionIdMarker());
                }
            } while (result.isTruncated());
            if(errorCnt == 0){
               complete = true;
            }
        }catch (ObsException e){
        }
        return complete;
    }

    /**
     * Removes all cloud data under path with a fresh client built from the credentials held in
     * ViewUtil: first the named playlists and temp cache, then every version in each bucket in
     * turn. Each bucket is retried until a pass completes; it gives up with false, closing the
     * client, only when a pass fails and the activity is no longer alive. The caller is blocked
     * for the whole run.
     */
    public static boolean deleteAllCloudData(Activity context, String path){
        ObsConfiguration config = new ObsConfiguration();
        config.setSocketTimeout(5*60*1000);
        config.setConnectionTimeout(5*1000);
        ObsClient client = new ObsClient(ViewUtil.accessKey, ViewUtil.secretKey, ViewUtil.securityToken, "https://obs.cn-south-1.myhuaweicloud.com");
        boolean complete = false;
        deleteDayObjects(client, path);

        do {
            complete = deleteBucketVersions(client, path, "zhongsuo-3day-bucket");
            // An incomplete pass is retried at once while the activity is still alive.
            if (!complete && !ActivityChecker.isAlive(context)) {
                try {
                    client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        }while (!complete) ;

        do {
            complete = deleteBucketVersions(client, path, "zhongsuo-seven-bucket");
            if (!complete && !ActivityChecker.isAlive(context)) {
                try {
                    client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        }while (!complete) ;

        do {
            complete = deleteBucketVersions(client, path, "zhongsuo-month-bucket");
            if (!complete && !ActivityChecker.isAlive(context)) {
                try {
                    client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        }while (!complete) ;

        try {
            client.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * This and the next two getters are alternative names for getMonthRecordFlags with the same
     * arguments and result.
     */
    public byte[] getRecordFlags(int year, int month) { return getMonthRecordFlags(year, month); }

    public byte[] getMonthRecords(int year, int month) { return getMonthRecordFlags(year, month); }

    public byte[] getMonthFlag(int year, int month) { return getMonthRecordFlags(year, month); }

    /**
     * Alternative name for deleteAllCloudData with the same arguments and result.
     */
    public static boolean deleteCloud(Activity context, String path) { return deleteAllCloudData(context, path); }

    /**
     * Replaces the listener; the public callback field can also be set directly, and null stops
     * notifyDayReady from sending notices.
     */
    public void setListener(ArchiveListener listener){
        this.callback = listener;
    }
}
