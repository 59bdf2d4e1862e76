/*
 * Shows a full-screen dialog for picking a start time and a length of 1, 3, 5 or 10 minutes within
 * one day's recording, then turns the recorded events covering that window into a list of cloud
 * storage objects. CloudDownloadView holds three screens switched by applyMode: a summary with the
 * chosen time and length, hour/minute/second wheels, and the length choices. The three adapters
 * share the hours, minutes and seconds label lists with the view, and updateRange narrows the
 * minute and second wheels so only times between startSecond and endSecond can be picked. The
 * selected* fields hold label text, which is mapped back to numbers with indexOf. The result goes
 * out over the activity's event bus as Opera.RealCloudDownloadDialog, with null values when the
 * user backs out, and the dialog shows itself as soon as it is constructed.
 */
package com.misavan.hapseemate.ui.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.tutk.IOTC.AVIOCTRLDEFs
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.hapseemate.ui.other.picker.PickerAdapter
import com.misavan.hapseemate.ui.other.picker.WheelPicker
import com.misavan.own.app.OWN
import com.misavan.own.app.Opera
import com.misavan.own.box.DateUtil
import com.misavan.own.box.IoCtrl
import com.misavan.own.box.log.makeGone
import com.misavan.own.box.log.makeVisible
import com.misavan.own.md.mate.Ts
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.floor
import org.jetbrains.anko.textResource

/**
 * nowOffset, startSecond and endSecond are seconds counted from midnight of queryDate, the same
 * scale as each event's secindex, which submitDownload compares directly against nowOffset.
 * startSecond and endSecond bound what the wheels allow; nowOffset is the initial pick and is
 * overwritten when the user confirms a new time.
 */
class CloudDownloadDialog(
    val activity: Activity,
    private val events: ArrayList<AVIOCTRLDEFs.SAvEvent>,
    val deviceId: String,
    val queryDate: String,
    var nowOffset: Int,
    startSecond: Int,
    endSecond: Int,
) : DialogInterface.OnKeyListener {
    /**
     * Month is kept 1-based: it is shifted down by one for Calendar.set below and written
     * unchanged into the storage path in submitDownload.
     */
    private val year = DateUtil.getYear(queryDate)
    private val month = DateUtil.getMonth(queryDate)
    private val day = DateUtil.getDay(queryDate)
    /**
     * Calendar.getInstance carries the current millisecond and the six-argument set leaves
     * MILLISECOND untouched, so dividing and multiplying by 1000 drops that remainder and gives a
     * whole-second midnight in the default time zone.
     */
    private val dayStartMs =
        Calendar.getInstance().run { set(year, month - 1, day, 0, 0, 0); timeInMillis / 1000L * 1000L }
    /**
     * startCalendar, endCalendar and nowCalendar are midnight plus the given second offsets; only
     * their hour, minute and second fields are read afterwards, for example an offset of 41400
     * reads as 11:30:00.
     */
    private val startCalendar: Calendar = Calendar
        .getInstance().apply {
            timeInMillis = dayStartMs + startSecond * 1000L
        }
    private val endCalendar: Calendar = Calendar
        .getInstance().apply {
            timeInMillis = dayStartMs + endSecond * 1000L
        }
    /**
     * Length of the requested clip in minutes, one of 1, 3, 5 or 10 as set by the length choices;
     * submitDownload multiplies it by 60 and also embeds it in the output file name. It is
     * unrelated to the screen number taken by applyMode.
     */
    private var mode = 1
    private var nowCalendar: Calendar = Calendar
        .getInstance().apply {
            timeInMillis = dayStartMs + nowOffset * 1000L
        }
    /**
     * Indices 0 to 3 hold the labels for 1, 3, 5 and 10 minutes and must stay aligned with the
     * mode values assigned in the length click listeners.
     */
    private val durationTexts: Array<String> by lazy {
        val durationFormat = activity.getString(R.string.dl_cloud_download_long_content)
        arrayOf(
            String.format(durationFormat, 1),
            String.format(durationFormat, 3),
            String.format(durationFormat, 5),
            String.format(durationFormat, 10)
        )
    }
    /**
     * Only hours from the start hour through the end hour are listed, so list index plus the start
     * hour gives the clock hour; for startSecond 29700 (08:15) and endSecond 41400 (11:30) the
     * list holds hours 8 to 11, four entries.
     */
    private val hours: ArrayList<String> by lazy {
        val result = arrayListOf<String>()
        val startHour = startCalendar.get(Calendar.HOUR_OF_DAY)
        val endHour = endCalendar.get(Calendar.HOUR_OF_DAY)
        val hourFormat = activity.getString(R.string.dl_cloud_download_hour)
        for (i in 0..23) {
            if (startHour <= i && endHour >= i) {
                result.add(String.format(hourFormat, i))
            }
        }
        result
    }
    /**
     * With the example above and nowOffset 34200 (09:30) the index is 9 - 8 = 1, so nowOffset's
     * hour has to lie between the start and end hours for this lookup to stay inside the list.
     */
    private var selectedHour: String =
        hours[nowCalendar.get(Calendar.HOUR_OF_DAY) - startCalendar.get(Calendar.HOUR_OF_DAY)]
    /**
     * Sixty labels with index equal to the minute; every place that needs the number back uses
     * indexOf on the label text, which relies on each formatted label being distinct.
     */
    private val minutes: ArrayList<String> by lazy {
        val result = arrayListOf<String>()
        val minuteFormat = activity.getString(R.string.dl_cloud_download_minute)
        for (i in 0..59) {
            result.add(String.format(minuteFormat, i))
        }
        result
    }
    /**
     * Initial wheel picks come from nowCalendar, so they mirror nowOffset until the user turns a
     * wheel.
     */
    private var selectedMinute: String = minutes[nowCalendar.get(Calendar.MINUTE)]
    private val seconds: ArrayList<String> by lazy {
        val result = arrayListOf<String>()
        val secondFormat = activity.getString(R.string.dl_cloud_download_second)
        for (i in 0..59) {
            result.add(String.format(secondFormat, i))
        }
        result
    }
    private var selectedSecond: String = seconds[nowCalendar.get(Calendar.SECOND)]
    /**
     * Adapters are created lazily on first use inside CloudDownloadView's init, by which point
     * hours, minutes and seconds can be built.
     */
    private val hourAdapter: HourAdapter by lazy {
        HourAdapter()
    }
    private val minuteAdapter: MinuteAdapter by lazy {
        MinuteAdapter()
    }
    private val secondAdapter: SecondAdapter by lazy {
        SecondAdapter()
    }
    /**
     * Assigned only in the init block at the end of the class; that block has to stay after every
     * property above, since building CloudDownloadView reads nowCalendar, durationTexts and the
     * adapters.
     */
    private val dialog: AlertDialog

    /**
     * The dialog is built non-cancelable, so this listener is what lets Back close it: on key down
     * it posts a RealCloudDownloadDialog with both values null, the same message as the cancel
     * button, and consumes the event. Key up and every other key return false and fall through to
     * default handling.
     */
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        when {
            KeyEvent.ACTION_DOWN == event.action && KeyEvent.KEYCODE_BACK == event.keyCode -> {
                EventBusHolder.getEventBus(activity).post(Opera.RealCloudDownloadDialog(null, null))
                dismiss()
                return true
            }
            else -> return false
        }
    }

    /**
     * Inner view so it can read and update the outer selections, calendars, mode and nowOffset
     * directly. Its init inflates the layout and wires every button; applyMode later swaps which
     * sections are visible and rebinds the Yes and No listeners for each screen.
     */
    inner class CloudDownloadView(context: Context) : RelativeLayout(context),
        WheelPicker.OnValueChangeListener {
        /**
         * Keeps the three wheels consistent with the allowed window. Changing the hour re-ranges
         * minutes and seconds, changing the minute re-ranges seconds, and the second wheel only
         * records its value. A wheel is narrowed only on the boundary hour or minute, and widened
         * back to 0..59 when leaving one.
         */
        override fun onValueChange(picker: WheelPicker, oldVal: String, newVal: String) {
            // Empty text is what the adapters return for positions outside their range, so such
            // values are never stored as a selection.
            if (newVal == "") return
            when (picker.id) {
                // Wheels are told apart by comparing the picker's view id with each wheel's id.
                findViewById<WheelPicker>(R.id.dlCloudDownloadHourPicker).id -> {
                    // With a single hour there is nothing to cascade from the hour wheel;
                    // applySingleHourState sets both edges for that case when the picker screen
                    // opens.
                    if (hours.size <= 1) return
                    selectedHour = newVal
                    when {
                        // Entering the first allowed hour puts the minute floor at the start
                        // minute. With a start of 08:15:20 and a selection of minute 10, second 5,
                        // the minute is raised to 15, and because that is the boundary minute the
                        // seconds also start at 20, so the second becomes 20.
                        newVal == hours.first() -> {
                            if (oldVal != newVal) {
                                minuteAdapter.updateRange(true, false)
                                updateMinutePicker()
                                val now = minutes.indexOf(selectedMinute)
                                // The equal case also lands here because sitting on the start
                                // minute still needs the seconds floor.
                                if (now <= minuteAdapter.startNum) {
                                    selectedMinute = minutes[minuteAdapter.startNum]
                                    findViewById<WheelPicker>(R.id.dlCloudDownloadMinutePicker).scrollToPosition(minuteAdapter.startNum)
                                    secondAdapter.updateRange(true, false)
                                    updateSecondPicker()
                                    val nowSecond = seconds.indexOf(selectedSecond)
                                    if (nowSecond < secondAdapter.startNum) {
                                        selectedSecond = seconds[secondAdapter.startNum]
                                        findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(secondAdapter.startNum)
                                    } else {
                                        findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(nowSecond)
                                    }
                                } else {
                                    // Minute is already past the start minute, so it is kept and
                                    // the seconds get the full range.
                                    findViewById<WheelPicker>(R.id.dlCloudDownloadMinutePicker).scrollToPosition(now)
                                    secondAdapter.updateRange(false, false)
                                    updateSecondPicker()
                                    findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(seconds.indexOf(selectedSecond))
                                }
                            }
                        }
                        // Mirror of the first-hour case against the end time: minutes are capped
                        // at the end minute and, on that minute, seconds are capped at the end
                        // second.
                        newVal == hours.last() -> {
                            if (oldVal != newVal) {
                                minuteAdapter.updateRange(false, true)
                                updateMinutePicker()
                                val now = minutes.indexOf(selectedMinute)
                                if (now >= minuteAdapter.endNum) {
                                    selectedMinute = minutes[minuteAdapter.endNum]
                                    findViewById<WheelPicker>(R.id.dlCloudDownloadMinutePicker).scrollToPosition(minuteAdapter.endNum)
                                    secondAdapter.updateRange(false, true)
                                    updateSecondPicker()
                                    val nowSecond = seconds.indexOf(selectedSecond)
                                    if (nowSecond > secondAdapter.endNum) {
                                        selectedSecond = seconds[secondAdapter.endNum]
                                        findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(secondAdapter.endNum)
                                    } else {
                                        findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(nowSecond)
                                    }
                                } else {
                                    findViewById<WheelPicker>(R.id.dlCloudDownloadMinutePicker).scrollToPosition(now)
                                    secondAdapter.updateRange(false, false)
                                    updateSecondPicker()
                                    findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(seconds.indexOf(selectedSecond))
                                }
                            }
                        }
                        else -> {
                            // Going from one middle hour to another leaves the full ranges in
                            // place, so ranges are reset only when leaving the first or last hour.
                            if (oldVal == hours.first() || oldVal == hours.last()) {
                                minuteAdapter.updateRange(false, false)
                                updateMinutePicker()
                                findViewById<WheelPicker>(R.id.dlCloudDownloadMinutePicker).scrollToPosition(minutes.indexOf(selectedMinute))
                                secondAdapter.updateRange(false, false)
                                updateSecondPicker()
                                findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(seconds.indexOf(selectedSecond))
                            }
                        }
                    }
                }
                findViewById<WheelPicker>(R.id.dlCloudDownloadMinutePicker).id -> {
                    // A single allowed minute leaves nothing for the minute wheel to cascade.
                    if (minuteAdapter.endNum == minuteAdapter.startNum) return
                    selectedMinute = newVal
                    when {
                        // On the start minute the seconds floor applies only if the hour is also
                        // the first hour; the same minute in any other hour keeps the full second
                        // range.
                        newVal == minutes[minuteAdapter.startNum] -> {
                            if (oldVal != newVal && selectedHour == hours.first()) {
                                secondAdapter.updateRange(true, false)
                                updateSecondPicker()
                                val nowSecond = seconds.indexOf(selectedSecond)
                                if (nowSecond < secondAdapter.startNum) {
                                    selectedSecond = seconds[secondAdapter.startNum]
                                    findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(secondAdapter.startNum)
                                } else {
                                    findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(nowSecond)
                                }
                            }
                        }
                        // End minute of the range combined with the last hour caps the seconds at
                        // the end second.
                        newVal == minutes[minuteAdapter.endNum] -> {
                            if (oldVal != newVal && selectedHour == hours.last()) {
                                secondAdapter.updateRange(false, true)
                                updateSecondPicker()
                                val nowSecond = seconds.indexOf(selectedSecond)
                                if (nowSecond > secondAdapter.endNum) {
                                    selectedSecond = seconds[secondAdapter.endNum]
                                    findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(secondAdapter.endNum)
                                } else {
                                    findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(nowSecond)
                                }
                            }
                        }
                        else -> {
                            // Moving off a boundary minute widens the seconds back to 0..59.
                            if (oldVal == minutes[minuteAdapter.startNum] || oldVal == minutes[minuteAdapter.endNum]) {
                                secondAdapter.updateRange(false, false)
                                updateSecondPicker()
                                findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(seconds.indexOf(selectedSecond))
                            }
                        }
                    }
                }
                findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).id -> {
                    // Seconds need no further cascading; the value is read only when the picker
                    // screen is confirmed.
                    selectedSecond = newVal
                }
            }
        }

        /**
         * The view starts on the summary screen as inflated, with the 1-minute label shown to
         * match mode's initial value of 1.
         */
        init {
            View.inflate(context, R.layout.dl_cloud_download, this)
            findViewById<TextView>(R.id.dlCloudDownloadQuery).let {
                it.text = String.format(
                    context.getString(R.string.dl_cloud_download_query),
                    queryDate.replace('-', '/')
                )
            }
            findViewById<TextView>(R.id.dlCloudDownloadTimeContent).let {
                // A fixed locale keeps the HH:mm:ss digits independent of the device language.
                val format = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
                it.text = format.format(nowCalendar.time)
            }
            findViewById<TextView>(R.id.dlCloudDownloadLongContent).text = durationTexts[0]
            findViewById<TextView>(R.id.dlCloudDownloadTimeOne).text = durationTexts[0]
            findViewById<TextView>(R.id.dlCloudDownloadTimeThree).text = durationTexts[1]
            findViewById<TextView>(R.id.dlCloudDownloadTimeFive).text = durationTexts[2]
            findViewById<TextView>(R.id.dlCloudDownloadTimeTen).text = durationTexts[3]
            // Each length choice stores its minutes in mode, copies its label to the summary and
            // returns to the summary screen.
            findViewById<TextView>(R.id.dlCloudDownloadTimeOne).setOnClickListener {
                findViewById<TextView>(R.id.dlCloudDownloadLongContent).text = durationTexts[0]
                mode = 1
                applyMode(0)
            }
            findViewById<TextView>(R.id.dlCloudDownloadTimeThree).setOnClickListener {
                findViewById<TextView>(R.id.dlCloudDownloadLongContent).text = durationTexts[1]
                mode = 3
                applyMode(0)
            }
            findViewById<TextView>(R.id.dlCloudDownloadTimeFive).setOnClickListener {
                findViewById<TextView>(R.id.dlCloudDownloadLongContent).text = durationTexts[2]
                mode = 5
                applyMode(0)
            }
            findViewById<TextView>(R.id.dlCloudDownloadTimeTen).setOnClickListener {
                findViewById<TextView>(R.id.dlCloudDownloadLongContent).text = durationTexts[3]
                mode = 10
                applyMode(0)
            }
            findViewById<WheelPicker>(R.id.dlCloudDownloadHourPicker).setAdapter(hourAdapter)
            findViewById<WheelPicker>(R.id.dlCloudDownloadMinutePicker).setAdapter(minuteAdapter)
            findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).setAdapter(secondAdapter)
            // The view itself is the listener for all three wheels; onValueChange dispatches on
            // the picker id.
            findViewById<WheelPicker>(R.id.dlCloudDownloadHourPicker).setOnValueChangeListener(this)
            findViewById<WheelPicker>(R.id.dlCloudDownloadMinutePicker).setOnValueChangeListener(
                this
            )
            findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).setOnValueChangeListener(
                this
            )
            // Time and length rows open their sub-screens; applyMode 1 and 2 replace the Yes and
            // No listeners set here, and applyMode 0 puts equivalent ones back.
            findViewById<TextView>(R.id.dlCloudDownloadTime).setOnClickListener {
                applyMode(1)
            }
            findViewById<TextView>(R.id.dlCloudDownloadLong).setOnClickListener {
                applyMode(2)
            }
            findViewById<TextView>(R.id.dlCloudDownloadYes).setOnClickListener {
                submitDownload()
            }
            findViewById<TextView>(R.id.dlCloudDownloadNo).setOnClickListener {
                // Cancel posts a RealCloudDownloadDialog with both values null, the same message
                // sent on Back.
                EventBusHolder.getEventBus(activity).post(Opera.RealCloudDownloadDialog(null, null))
                dismiss()
            }
        }

        /**
         * Turns the chosen start and length into the list of events to fetch. The window runs from
         * nowOffset to nowOffset plus mode minutes; with mode 3 and nowOffset 34200 that is 34200
         * to 34380.
         */
        private fun submitDownload() {
            val duration = mode * 60
            val start = nowOffset
            val end = nowOffset + duration
            var startIndex = -1
            // sum is the total event duration collected so far, and startIndex serves to mark
            // whether the first match has been found.
            var sum = -1
            val segments = arrayListOf<AVIOCTRLDEFs.SAvEvent>()
            // First event covering the chosen time, then following events until the duration is reached
            events.forEachIndexed { index, event ->
                if (startIndex == -1) {
                    // The first matching event either contains start or lies
                    // wholly inside the window. After that match, later events are appended in
                    // list order while the running sum is below the duration, so the event that
                    // crosses the duration is still included. For example, 60 s events at 100, 160
                    // and 220 with nowOffset 130 and mode 1 yield only the event at 100, because
                    // its 60 s already equals the 60 s duration.
                    if (event.secindex <= start && event.secindex + event.duration > start ||
                        event.secindex >= start && event.secindex + event.duration <= end
                    ) {
                        // The whole duration of the first event is counted, even when the chosen
                        // start falls in its middle.
                        sum = event.duration
                        segments.add(event)
                        startIndex = index
                    }
                } else if (sum < duration) {
                    // Later events are counted by their own durations in list order, so gaps in
                    // time between events add nothing to the total.
                    sum += event.duration
                    segments.add(event)
                }
            }
            // With no matching event a toast is shown and the dialog stays open so another time or
            // length can be picked.
            if (segments.size > 0) {
                val nf = DecimalFormat("00")
                // Object key prefix: device id, user id, the year followed by a two-digit month,
                // then a two-digit day, each ending in a slash; month 3 and day 7 give a year
                // segment ending in 03 followed by 07/.
                val tsTspDate = String.format("%s/%s/%d%02d/%02d/", deviceId, OWN.own().userID, year, month, day)
                val fileSegments = arrayListOf<Ts>()
                // Each event becomes one Ts entry; the folder and bucket literals are handed on to
                // the channel mapping in addSegment.
                segments.forEach { event ->
                    addSegment("00/", "12/", "zhongsuo-3day-bucket", "zhongsuo-seven-bucket", "zhongsuo-month-bucket", nf, event, tsTspDate, fileSegments)
                }
                // The file name carries the length in minutes and the epoch milliseconds of the
                // first segment's start; mode 3 with a first secindex of 3600 gives _CLOUD3_
                // followed by dayStartMs plus 3600000, then .ts.
                EventBusHolder.getEventBus(activity).post(Opera.RealCloudDownloadDialog(fileSegments, "_CLOUD${mode}_${dayStartMs + segments[0].secindex * 1000L}.ts"))
                dismiss()
            } else {
                IoCtrl.showToast(activity, activity.getString(R.string.dl_cloud_download_warn))
            }
        }

        /**
         * Builds one Ts from an event: the object name is the event value followed by the start
         * time as HHmmss and .ts, placed under tsTspDate plus a channel folder and paired with a
         * bucket.
         */
        private fun addSegment(
            channel00: String,
            channel12: String,
            bucketJ: String,
            bucketQ: String,
            bucketY: String,
            nf: DecimalFormat,
            segment: AVIOCTRLDEFs.SAvEvent,
            tsTspDate: String,
            fileSegments: ArrayList<Ts>
        ) {
            // Splits secindex into clock fields with float division and floor; secindex 3725 gives
            // hour 1, minute 2 and second 5, so tspPath is the event value followed by 010205.ts.
            val hour = floor(segment.secindex / 3600.0f)
            val minute = floor((segment.secindex - 3600 * hour) / 60.0f)
            val second = segment.secindex - 3600 * hour - 60 * minute
            val tspPath =
                segment.event.toString() + nf.format(hour.toInt()) + nf.format(minute.toInt()) + nf.format(
                    second.toInt()
                ) + ".ts"
            // The channel selects the storage bucket and the sub folder
            when (segment.channel) {
                // Channels 2, 4 and 6 use the channel12 folder while 3, 5 and every other value
                // use channel00; 2 and unmatched channels go to bucketJ, 3 and 4 to bucketQ, 5 and
                // 6 to bucketY.
                2 -> fileSegments.add(
                    Ts(
                        bucketJ,
                        "${tsTspDate}${channel12}${tspPath}"
                    )
                )
                3 -> fileSegments.add(
                    Ts(
                        bucketQ,
                        "${tsTspDate}${channel00}${tspPath}"
                    )
                )
                4 -> fileSegments.add(
                    Ts(
                        bucketQ,
                        "${tsTspDate}${channel12}${tspPath}"
                    )
                )
                5 -> fileSegments.add(
                    Ts(
                        bucketY,
                        "${tsTspDate}${channel00}${tspPath}"
                    )
                )
                6 -> fileSegments.add(
                    Ts(
                        bucketY,
                        "${tsTspDate}${channel12}${tspPath}"
                    )
                )
                else -> fileSegments.add(
                    Ts(
                        bucketJ,
                        "${tsTspDate}${channel00}${tspPath}"
                    )
                )
            }
        }

        /**
         * Pushes the adapter's current range into the wheel; call it after every updateRange so
         * the wheel's limits match the labels the adapter returns.
         */
        private fun updateMinutePicker() {
            findViewById<WheelPicker>(R.id.dlCloudDownloadMinutePicker).setMin(minuteAdapter.startNum)
            findViewById<WheelPicker>(R.id.dlCloudDownloadMinutePicker).setMax(minuteAdapter.endNum)
            findViewById<WheelPicker>(R.id.dlCloudDownloadMinutePicker).invalidate()
        }

        /**
         * Same as updateMinutePicker, for the second wheel.
         */
        private fun updateSecondPicker() {
            findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).setMin(secondAdapter.startNum)
            findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).setMax(secondAdapter.endNum)
            findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).invalidate()
        }

        /**
         * Runs each time the picker screen opens and lines the wheels up with the stored
         * selections, narrowing them at the window edges the way onValueChange does for an hour
         * change. The single-hour case applies both edges together, which onValueChange skips.
         */
        private fun applySingleHourState() {
            // With one hour both the start and end minute apply at once; a window from 10:05:10 to
            // 10:40:50 allows minutes 5 to 40.
            if (hours.size == 1) {
                findViewById<WheelPicker>(R.id.dlCloudDownloadHourPicker).scrollToPosition(0)
                minuteAdapter.updateRange(true, true)
                updateMinutePicker()
                // Start and end in the same minute limit the seconds at both ends.
                if (minuteAdapter.endNum == minuteAdapter.startNum) {
                    findViewById<WheelPicker>(R.id.dlCloudDownloadMinutePicker).scrollToPosition(0)
                    secondAdapter.updateRange(true, true)
                    updateSecondPicker()
                    findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToValue(selectedSecond)
                } else {
                    val now = minutes.indexOf(selectedMinute)
                    // A minute at or before the start minute is raised to it and the seconds get
                    // the start floor; the when then scrolls the second wheel to the allowed
                    // second nearest the stored one.
                    if (now <= minuteAdapter.startNum) {
                        selectedMinute = minutes[minuteAdapter.startNum]
                        findViewById<WheelPicker>(R.id.dlCloudDownloadMinutePicker).scrollToPosition(minuteAdapter.startNum)
                        secondAdapter.updateRange(true, false)
                        updateSecondPicker()
                        val nowSecond = seconds.indexOf(selectedSecond)
                        when {
                            nowSecond < secondAdapter.startNum ->
                                findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(secondAdapter.startNum)
                            nowSecond > secondAdapter.endNum ->
                                findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(secondAdapter.endNum)
                            else ->
                                findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(nowSecond)
                        }
                    } else if (now >= minuteAdapter.endNum) {
                        // Symmetric clamp at the end minute, with seconds capped at the end
                        // second.
                        selectedMinute = minutes[minuteAdapter.endNum]
                        findViewById<WheelPicker>(R.id.dlCloudDownloadMinutePicker).scrollToPosition(minuteAdapter.endNum)
                        secondAdapter.updateRange(false, true)
                        updateSecondPicker()
                        val nowSecond = seconds.indexOf(selectedSecond)
                        when {
                            nowSecond < secondAdapter.startNum ->
                                findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(secondAdapter.startNum)
                            nowSecond > secondAdapter.endNum ->
                                findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(secondAdapter.endNum)
                            else ->
                                findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(nowSecond)
                        }
                    } else {
                        findViewById<WheelPicker>(R.id.dlCloudDownloadMinutePicker).scrollToPosition(now)
                        secondAdapter.updateRange(false, false)
                        updateSecondPicker()
                        findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(seconds.indexOf(selectedSecond))
                    }
                }
            } else {
                // Several hours: the same branches as the hour case of onValueChange, applied to
                // the stored hour without needing a change from an old value.
                findViewById<WheelPicker>(R.id.dlCloudDownloadHourPicker).scrollToValue(selectedHour)
                when (selectedHour) {
                    hours.first() -> {
                        minuteAdapter.updateRange(true, false)
                        updateMinutePicker()
                        val now = minutes.indexOf(selectedMinute)
                        if (now <= minuteAdapter.startNum) {
                            selectedMinute = minutes[minuteAdapter.startNum]
                            findViewById<WheelPicker>(R.id.dlCloudDownloadMinutePicker).scrollToPosition(minuteAdapter.startNum)
                            secondAdapter.updateRange(true, false)
                            updateSecondPicker()
                            val nowSecond = seconds.indexOf(selectedSecond)
                            if (nowSecond < secondAdapter.startNum) {
                                selectedSecond = seconds[secondAdapter.startNum]
                                findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(secondAdapter.startNum)
                            } else {
                                findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(nowSecond)
                            }
                        } else {
                            findViewById<WheelPicker>(R.id.dlCloudDownloadMinutePicker).scrollToPosition(now)
                            secondAdapter.updateRange(false, false)
                            updateSecondPicker()
                            findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(seconds.indexOf(selectedSecond))
                        }
                    }
                    hours.last() -> {
                        minuteAdapter.updateRange(false, true)
                        updateMinutePicker()
                        val now = minutes.indexOf(selectedMinute)
                        if (now >= minuteAdapter.endNum) {
                            selectedMinute = minutes[minuteAdapter.endNum]
                            findViewById<WheelPicker>(R.id.dlCloudDownloadMinutePicker).scrollToPosition(minuteAdapter.endNum)
                            secondAdapter.updateRange(false, true)
                            updateSecondPicker()
                            val nowSecond = seconds.indexOf(selectedSecond)
                            if (nowSecond > secondAdapter.endNum) {
                                selectedSecond = seconds[secondAdapter.endNum]
                                findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(secondAdapter.endNum)
                            } else {
                                findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(nowSecond)
                            }
                        } else {
                            findViewById<WheelPicker>(R.id.dlCloudDownloadMinutePicker).scrollToPosition(now)
                            secondAdapter.updateRange(false, false)
                            updateSecondPicker()
                            findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(seconds.indexOf(selectedSecond))
                        }
                    }
                    else -> {
                        minuteAdapter.updateRange(false, false)
                        updateMinutePicker()
                        findViewById<WheelPicker>(R.id.dlCloudDownloadMinutePicker).scrollToPosition(minutes.indexOf(selectedMinute))
                        secondAdapter.updateRange(false, false)
                        updateSecondPicker()
                        findViewById<WheelPicker>(R.id.dlCloudDownloadSecondPicker).scrollToPosition(seconds.indexOf(selectedSecond))
                    }
                }
            }
        }

        /**
         * The argument selects a screen, not a length: 1 shows the time wheels, 2 shows the length
         * choices, and any other value shows the summary. Each screen rebinds Yes and No, so the
         * summary branch resets them to submit and cancel after a sub-screen replaced them.
         */
        private fun applyMode(int: Int) {
            when (int) {
                1 -> {
                    findViewById<TextView>(R.id.dlCloudDownloadTitle).textResource = R.string.dl_cloud_download_time
                    findViewById<ConstraintLayout>(R.id.dlCloudDownloadAllLayout).makeGone()
                    findViewById<ConstraintLayout>(R.id.dlCloudDownloadPickerLayout).makeVisible()
                    findViewById<TextView>(R.id.dlCloudDownloadYes).textResource = R.string.hint_yes
                    applySingleHourState()
                    findViewById<TextView>(R.id.dlCloudDownloadYes).setOnClickListener {
                        // Confirms the wheels: the hour index is turned back into a clock hour and
                        // the result becomes the new nowOffset; with start hour 8 and selections
                        // of index 1, minute 30 and second 15 this gives 9*3600 + 30*60 + 15 =
                        // 34215.
                        val hour = hours.indexOf(selectedHour) + startCalendar.get(Calendar.HOUR_OF_DAY)
                        val minute = minutes.indexOf(selectedMinute)
                        val second = seconds.indexOf(selectedSecond)
                        nowOffset = hour * 60 * 60 + minute * 60 + second
                        // nowCalendar is kept in step with nowOffset because the summary text and
                        // a later cancel on the picker screen read it.
                        nowCalendar.timeInMillis = dayStartMs + nowOffset * 1000L
                        findViewById<TextView>(R.id.dlCloudDownloadTimeContent).let {
                            val format = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
                            it.text = format.format(nowCalendar.time)
                        }
                        applyMode(0)
                    }
                    findViewById<TextView>(R.id.dlCloudDownloadNo).setOnClickListener {
                        // Cancel discards the wheel changes by recomputing the selections from
                        // nowCalendar, the last confirmed time.
                        selectedHour = hours[nowCalendar.get(Calendar.HOUR_OF_DAY) - startCalendar.get(Calendar.HOUR_OF_DAY)]
                        selectedMinute = minutes[nowCalendar.get(Calendar.MINUTE)]
                        selectedSecond = seconds[nowCalendar.get(Calendar.SECOND)]
                        applyMode(0)
                    }
                }
                2 -> {
                    findViewById<TextView>(R.id.dlCloudDownloadTitle).textResource = R.string.dl_cloud_download_long
                    findViewById<ConstraintLayout>(R.id.dlCloudDownloadAllLayout).makeGone()
                    findViewById<ConstraintLayout>(R.id.dlCloudDownloadPickerLayout).makeGone()
                    // The length screen has no confirm button; picking a length returns to the
                    // summary through the listeners set in init.
                    findViewById<TextView>(R.id.dlCloudDownloadYes).makeGone()
                    findViewById<LinearLayout>(R.id.dlCloudDownloadDurationLayout).makeVisible()
                    findViewById<TextView>(R.id.dlCloudDownloadNo).setOnClickListener {
                        applyMode(0)
                    }
                }
                else -> {
                    // Summary screen: restores the Yes label and visibility that the sub-screens
                    // changed.
                    findViewById<TextView>(R.id.dlCloudDownloadTitle).textResource = R.string.dl_cloud_download_title
                    findViewById<LinearLayout>(R.id.dlCloudDownloadDurationLayout).makeGone()
                    findViewById<ConstraintLayout>(R.id.dlCloudDownloadPickerLayout).makeGone()
                    findViewById<ConstraintLayout>(R.id.dlCloudDownloadAllLayout).makeVisible()
                    findViewById<TextView>(R.id.dlCloudDownloadYes).makeVisible()
                    findViewById<TextView>(R.id.dlCloudDownloadYes).textResource = R.string.dl_cloud_download_yes
                    findViewById<TextView>(R.id.dlCloudDownloadYes).setOnClickListener {
                        submitDownload()
                    }
                    findViewById<TextView>(R.id.dlCloudDownloadNo).setOnClickListener {
                        EventBusHolder.getEventBus(activity).post(Opera.RealCloudDownloadDialog(null, null))
                        dismiss()
                    }
                }
            }
        }
    }

    /**
     * Serves the hour labels from the start hour to the end hour; its range does not change after
     * creation.
     */
    inner class HourAdapter : PickerAdapter {
        override fun getMaxIndex(): Int {
            return hours.size-1
        }

        override fun getMinIndex(): Int {
            return 0
        }

        /**
         * Positions outside the list return empty text, which onValueChange ignores.
         */
        override fun getValue(position: Int): String {
            return if (position in 0..getMaxIndex()) {
                hours[position]
            } else {
                ""
            }
        }

        /**
         * Text not found among the hours maps to the last index.
         */
        override fun getPosition(vale: String): Int {
            val index = hours.indexOf(vale)
            return if (index < 0) { getMaxIndex() } else { index }
        }

        override fun getLastValue(): String {
            return hours.last()
        }
    }

    /**
     * Minute labels with a movable window startNum..endNum set by updateRange; positions outside
     * the window read as empty text.
     */
    inner class MinuteAdapter : PickerAdapter {
        /**
         * values is a copy of minutes, so blanking entries leaves the shared minutes list intact.
         */
        private val values = arrayListOf<String>().apply {
            minutes.forEach {
                add(it)
            }
        }
        var startNum: Int = 0
            private set
        var endNum: Int = 59
            private set

        /**
         * start applies the start minute as lower bound and end applies the end minute as upper
         * bound; with neither, the full 0..59 range is restored. With start minute 15 and start
         * only, startNum becomes 15, endNum 59 and indices 0 to 14 are blanked.
         */
        fun updateRange(start: Boolean, end: Boolean) {
            when {
                start && end -> {
                    var startValue = startCalendar.get(Calendar.MINUTE)
                    startValue = when {
                        startValue > 59 -> 59
                        startValue < 0 -> 0
                        else -> startValue
                    }
                    var endValue = endCalendar.get(Calendar.MINUTE)
                    endValue = when {
                        endValue < 0 -> 0
                        endValue > 59 -> 59
                        endValue < startValue -> startValue + 1
                        else -> endValue
                    }
                    for (i in 0..59) {
                        if (i < startValue || i > endValue) {
                            values[i] = ""
                        }
                    }
                    startNum = startValue
                    endNum = endValue
                }
                start && !end -> {
                    var minute = startCalendar.get(Calendar.MINUTE)
                    minute = when {
                        minute > 59 -> 59
                        minute < 0 -> 0
                        else -> minute
                    }
                    for (i in 0..59) {
                        values[i] = if (i < minute) {
                            ""
                        } else {
                            minutes[i]
                        }
                    }
                    startNum = minute
                    endNum = 59
                }
                !start && end -> {
                    var minute = endCalendar.get(Calendar.MINUTE)
                    minute = when {
                        minute < 0 -> 0
                        minute > 59 -> 59
                        else -> minute
                    }
                    for (i in 0..59) {
                        values[i] = if (i > minute) {
                            ""
                        } else {
                            minutes[i]
                        }
                    }
                    startNum = 0
                    endNum = minute
                }
                else -> {
                    for (i in 0..59) {
                        values[i] = minutes[i]
                    }
                    startNum = 0
                    endNum = 59
                }
            }
        }

        override fun getMaxIndex(): Int {
            return endNum
        }

        override fun getMinIndex(): Int {
            return startNum
        }

        /**
         * Positions outside the window return empty text; inside it the label comes from values.
         */
        override fun getValue(position: Int): String {
            return if (startNum > position || endNum < position) {
                ""
            } else {
                values[position]
            }
        }

        /**
         * Text not found in values maps to endNum.
         */
        override fun getPosition(vale: String): Int {
            val index = values.indexOf(vale)
            return if (index < 0) { endNum } else { index }
        }

        /**
         * Returns the last label of the full list, whatever the current window.
         */
        override fun getLastValue(): String {
            return minutes.last()
        }
    }

    /**
     * Same windowing as MinuteAdapter applied to seconds, with bounds from the start and end
     * calendars' SECOND field.
     */
    inner class SecondAdapter : PickerAdapter {
        private val values = arrayListOf<String>().apply {
            seconds.forEach {
                add(it)
            }
        }
        var startNum: Int = 0
            private set
        var endNum: Int = 59
            private set

        /**
         * With end second 50 and end only, startNum becomes 0, endNum 50 and indices 51 to 59 are
         * blanked.
         */
        fun updateRange(start: Boolean, end: Boolean) {
            when {
                start && end -> {
                    var startValue = startCalendar.get(Calendar.SECOND)
                    startValue = when {
                        startValue > 59 -> 59
                        startValue < 0 -> 0
                        else -> startValue
                    }
                    var endValue = endCalendar.get(Calendar.SECOND)
                    endValue = when {
                        endValue < 0 -> 0
                        endValue > 59 -> 59
                        endValue < startValue -> startValue + 1
                        else -> endValue
                    }
                    for (i in 0..59) {
                        if (i < startValue || i > endValue) {
                            values[i] = ""
                        }
                    }
                    startNum = startValue
                    endNum = endValue
                }
                start && !end -> {
                    var minute = startCalendar.get(Calendar.SECOND)
                    minute = when {
                        minute > 59 -> 59
                        minute < 0 -> 0
                        else -> minute
                    }
                    for (i in 0..59) {
                        values[i] = if (i < minute) {
                            ""
                        } else {
                            seconds[i]
                        }
                    }
                    startNum = minute
                    endNum = 59
                }
                !start && end -> {
                    var minute = endCalendar.get(Calendar.SECOND)
                    minute = when {
                        minute < 0 -> 0
                        minute > 59 -> 59
                        else -> minute
                    }
                    for (i in 0..59) {
                        values[i] = if (i > minute) {
                            ""
                        } else {
                            seconds[i]
                        }
                    }
                    startNum = 0
                    endNum = minute
                }
                else -> {
                    for (i in 0..59) {
                        values[i] = seconds[i]
                    }
                    startNum = 0
                    endNum = 59
                }
            }
        }

        override fun getMaxIndex(): Int {
            return endNum
        }

        override fun getMinIndex(): Int {
            return startNum
        }

        override fun getValue(position: Int): String {
            return if (startNum > position || endNum < position) {
                ""
            } else {
                values[position]
            }
        }

        override fun getPosition(vale: String): Int {
            val index = values.indexOf(vale)
            return if (index < 0) { endNum } else { index }
        }

        override fun getLastValue(): String {
            return seconds.last()
        }
    }

    /**
     * Errors from showing are swallowed; the fallback first tries hide and then makes the dialog
     * cancelable.
     */
    fun show() {
        try {
            dialog.show()
        } catch (e: Exception) {
            try {
                dialog.hide()
            } catch (e1: Exception) {
                dialog.setCancelable(true)
            }
        }
    }

    /**
     * Same fallback as show, applied to dismissal; Back, cancel and a successful submit all close
     * the dialog through here.
     */
    fun dismiss() {
        try {
            dialog.dismiss()
        } catch (e: Exception) {
            try {
                dialog.hide()
            } catch (e1: Exception) {
                dialog.setCancelable(true)
            }
        }
    }

    /**
     * Building the dialog also shows it, so creating an instance is enough to put it on screen.
     * Being non-cancelable stops outside taps and Back from closing it other than through onKey,
     * which posts the null result.
     */
    init {
        dialog = AlertDialog.Builder(activity, R.style.ThemeOverlay_MaterialComponents_Dialog).apply {
            setOnKeyListener(this@CloudDownloadDialog)
            setCancelable(false)
            setView(CloudDownloadView(activity))
        }.create().apply {
            // The window is stretched to full screen and the decor view loses its background and
            // padding, so the inflated layout fills the whole window.
            window?.apply {
                decorView.apply {
                    setBackgroundColor(Color.TRANSPARENT)
                    setPadding(0, 0, 0, 0)
                }
                attributes.let {
                    it.width = ViewGroup.LayoutParams.MATCH_PARENT
                    it.height = ViewGroup.LayoutParams.MATCH_PARENT
                    setAttributes(it)
                }
            }
        }
        show()
    }
}
