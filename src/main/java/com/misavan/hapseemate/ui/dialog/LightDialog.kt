/*
 * Shows a full-screen dialog for editing one light's on/off state and its hour:minute, and reports
 * the outcome as an Opera.LightDialog event on the activity's event bus. Building the object
 * creates the AlertDialog around a LightDialogView and shows it at once. The view switches between
 * a summary panel and a two-wheel time picker, rebinding the Yes/No buttons on every switch. The
 * wheels store label strings in selectedHour/selectedMinute, which become numbers in hour/minute
 * only when the picker panel is confirmed. Submit refuses a time already held by another entry in
 * mates, while No and the back key post a cancel event.
 */
package com.misavan.hapseemate.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.other.BaseAC
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.hapseemate.ui.other.picker.PickerAdapter
import com.misavan.hapseemate.ui.other.picker.WheelPicker
import com.misavan.own.app.Opera
import com.misavan.own.box.IoCtrl
import com.misavan.own.box.log.makeGone
import com.misavan.own.box.log.makeVisible
import com.misavan.own.md.mate.Light
import java.text.DecimalFormat
import kotlinx.android.synthetic.main.dl_light.view.*

class LightDialog(
    val ac: BaseAC,
    val mates: ArrayList<Light>,
    val targetChannel: Int,
    var open: Boolean,
    var hour: Int,
    var minute: Int
) : DialogInterface.OnKeyListener {

    // A label's position in this list equals its hour, so indexOf on a selected label gives back
    // the numeric hour.
    private val hoursList by lazy {
        ArrayList<String>().apply {
            val hourString = ac.getString(R.string.dl_light_hour)

            for (index in 0..23) {
                add(String.format(hourString, index))
            }
        }
    }

    private val minutesList by lazy {
        ArrayList<String>().apply {
            val minuteString = ac.getString(R.string.dl_light_minute)

            for (index in 0..59) {
                add(String.format(minuteString, index))
            }
        }
    }

    private val hourAdapter by lazy { HourAdapter() }

    private val minuteAdapter by lazy { MinuteAdapter() }

    private val decimalFormat = DecimalFormat("00")

    // Precondition: hour must be in 0..23 and minute in 0..59, or building the dialog throws
    // IndexOutOfBoundsException; reading the lists here also forces the lazy lists to be created.
    private var selectedHour = hoursList[hour]

    private var selectedMinute = minutesList[minute]

    // Position in mates of the light that sits on targetChannel, -1 if none
    private val lightIndex = run {
        // indexOf compares, using Light's equals, against a fresh Light that carries only the
        // target channel.
        val light = Light()
        light.channel = targetChannel

        mates.indexOf(light)
    }

    private val dialog: AlertDialog

    // Runs after every property initializer above, which LightDialogView needs because its init
    // reads decimalFormat, the adapters, hour, minute and open; moving those properties below this
    // block would break that.
    init {
        dialog = AlertDialog.Builder(ac, R.style.ThemeOverlay_MaterialComponents_Dialog).apply {
            setOnKeyListener(this@LightDialog)
            setCancelable(false)
            setView(LightDialogView(ac))
        }.create()

        dialog.window?.apply {
            decorView.setBackgroundColor(Color.TRANSPARENT)
            decorView.setPadding(0, 0, 0, 0)

            val attributes = attributes
            // -1 is the MATCH_PARENT value, so the window fills the screen in both directions.
            attributes.width = -1
            attributes.height = -1

            setAttributes(attributes)
        }

        // The dialog is shown as part of construction, so callers do not call show themselves.
        show()
    }

    inner class LightDialogView(context: Context) : RelativeLayout(context),
        WheelPicker.OnValueChangeListener {

        init {
            LayoutInflater.from(context).inflate(R.layout.dl_light, this)
            updateSwitch(open)

            // For example, hour 7 and minute 5 display as "07:05".
            dlLightTimeContent.text = "${decimalFormat.format(hour)}:${decimalFormat.format(minute)}"
            dlLightHourPicker.setAdapter(hourAdapter)
            dlLightMinutePicker.setAdapter(minuteAdapter)
            dlLightSwitchOpen.setOnClickListener { updateSwitch(true) }
            dlLightSwitchClose.setOnClickListener { updateSwitch(false) }
            dlLightHourPicker.setOnValueChangeListener(this)
            dlLightMinutePicker.setOnValueChangeListener(this)
            dlLightTime.setOnClickListener { showPanel(1) }
            dlLightYes.setOnClickListener { submit() }
            dlLightNo.setOnClickListener { cancel() }
        }

        override fun onValueChange(picker: WheelPicker, oldVal: String, newVal: String) {
            // The adapters return "" for positions outside their range, and ignoring it keeps the
            // last valid label selected.
            if (newVal != "") {
                // Matching by view id requires the two pickers to have different ids.
                when (picker.id) {
                    dlLightHourPicker.id -> selectedHour = newVal

                    dlLightMinutePicker.id -> selectedMinute = newVal
                }
            }
        }

        /**
         * Panel 1 is the time picker and any other value is the summary. Yes/No are rebound here
         * so that on the picker they confirm or discard the time instead of submitting or
         * cancelling the dialog.
         */
        private fun showPanel(panel: Int) {
            when (panel) {
                1 -> {
                    dlLightAllLayout.makeGone()
                    dlLightPickerLayout.makeVisible()

                    // Wheel positions equal the numeric values, so the wheels open on the
                    // committed time.
                    dlLightHourPicker.setCurrentPosition(hour)
                    dlLightMinutePicker.setCurrentPosition(minute)

                    dlLightYes.setOnClickListener {
                        // Turns labels back into numbers through their list position; the label at
                        // position 4 gives hour 4.
                        hour = hoursList.indexOf(selectedHour)
                        minute = minutesList.indexOf(selectedMinute)

                        dlLightTimeContent.text = "${decimalFormat.format(hour)}:${decimalFormat.format(minute)}"
                        showPanel(0)
                    }

                    dlLightNo.setOnClickListener {
                        // Discards the wheel choice by rebuilding the labels from the committed
                        // hour and minute.
                        selectedHour = hoursList[hour]
                        selectedMinute = minutesList[minute]

                        dlLightTimeContent.text = "${decimalFormat.format(hour)}:${decimalFormat.format(minute)}"
                        showPanel(0)
                    }
                }

                else -> {
                    dlLightAllLayout.makeVisible()
                    dlLightPickerLayout.makeGone()

                    // Restores the summary panel's meaning of the buttons.
                    dlLightYes.setOnClickListener { submit() }
                    dlLightNo.setOnClickListener { cancel() }
                }
            }
        }

        private fun updateSwitch(open: Boolean) {
            // Sets the outer open flag that submit sends; on screen only the two button
            // backgrounds change.
            this@LightDialog.open = open

            if (open) {
                dlLightSwitchOpen.setBackgroundResource(R.drawable.shape_default_left_yes)
                dlLightSwitchClose.setBackgroundResource(R.drawable.shape_default_right_no)
            } else {
                dlLightSwitchOpen.setBackgroundResource(R.drawable.shape_default_left_no)
                dlLightSwitchClose.setBackgroundResource(R.drawable.shape_default_right_yes)
            }
        }

        // Rejects a time that another light already uses
        private fun submit() {
            // When lightIndex is -1, any entry with the same hour and minute blocks the submit.
            // Otherwise a match is allowed only at this light's own position. For example, with
            // lightIndex 2, a match at index 2 posts the event and a match at index 0 shows the
            // warning.
            if (lightIndex == -1) {
                if (mates.indexOfLast { it.hour == hour && it.minute == minute } == -1) {
                    // The leading true marks a confirmed edit and is followed by the channel,
                    // switch state and chosen time.
                    EventBusHolder.getBus(ac).post(Opera.LightDialog(true, targetChannel, open, hour, minute))
                    dismiss()
                } else {
                    IoCtrl.showMessage(ac, ac.getString(R.string.dl_light_warn))
                }
            } else {
                val index = mates.indexOfLast { it.hour == hour && it.minute == minute }

                if (index == -1 || lightIndex == index) {
                    EventBusHolder.getBus(ac).post(Opera.LightDialog(true, targetChannel, open, hour, minute))
                    dismiss()
                } else {
                    IoCtrl.showMessage(ac, ac.getString(R.string.dl_light_warn))
                }
            }
        }
    }

    inner class HourAdapter : PickerAdapter {
        /**
         * An out-of-range position yields "", which onValueChange ignores.
         */
        override fun getValue(position: Int): String {
            return if (position < 0 || 23 < position) {
                ""
            } else {
                hoursList[position]
            }
        }

        override fun getPosition(vale: String): Int {
            val index = hoursList.indexOf(vale)

            // A label that is not in the list falls back to the last position, 23.
            return if (index < 0) 23 else index
        }

        override fun getLastValue(): String {
            return hoursList.last()
        }

        override fun getMaxIndex(): Int = 23

        override fun getMinIndex(): Int = 0
    }

    inner class MinuteAdapter : PickerAdapter {
        override fun getValue(position: Int): String {
            // Same rule as the hour adapter, with 59 as the upper bound.
            return if (position < 0 || 59 < position) {
                ""
            } else {
                minutesList[position]
            }
        }

        override fun getPosition(vale: String): Int {
            val index = minutesList.indexOf(vale)

            // A label that is not in the list falls back to 59.
            return if (index < 0) 59 else index
        }

        override fun getLastValue(): String {
            return minutesList.last()
        }

        override fun getMaxIndex(): Int = 59

        override fun getMinIndex(): Int = 0
    }

    // Because the dialog is not cancelable, back would otherwise do nothing. Only the key-down is
    // consumed and turned into a cancel, and all other keys pass through.
    override fun onKey(dialogInterface: DialogInterface, keyCode: Int, keyEvent: KeyEvent): Boolean {
        if (keyEvent.action == KeyEvent.ACTION_DOWN && keyEvent.keyCode == KeyEvent.KEYCODE_BACK) {
            cancel()
            return true
        }

        return false
    }

    private fun cancel() {
        // A cancel always reports open=false and 0:00, whatever was edited.
        EventBusHolder.getBus(ac).post(Opera.LightDialog(false, targetChannel, false, 0, 0))
        dismiss()
    }

    fun show() {
        // If show throws, the code tries hide and then setCancelable(true); exceptions from show
        // and hide are swallowed.
        try {
            dialog.show()
        } catch (ignored: Exception) {
            try {
                dialog.hide()
            } catch (ignored: Exception) {
                dialog.setCancelable(true)
            }
        }
    }

    // Submit and cancel both end here, using the same fallback chain as show.
    fun dismiss() {
        try {
            dialog.dismiss()
        } catch (ignored: Exception) {
            try {
                dialog.hide()
            } catch (ignored: Exception) {
                dialog.setCancelable(true)
            }
        }
    }
}
