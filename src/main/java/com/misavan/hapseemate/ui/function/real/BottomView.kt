/*
 * Horizontal toolbar of eight SignView buttons. Quality, file, download and delete only post
 * Opera.RealSign with codes 0, 5, 6 and 7. Record, snapshot, speak and listen post codes 1 to 4
 * together with their state before the tap, flip their own flag, then restyle the button according
 * to mode. All events go to the event bus of the hosting activity.
 */
package com.misavan.hapseemate.ui.function.real

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.Opera
import kotlinx.android.synthetic.main.md_bottom.view.*

class BottomView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    init {
        LayoutInflater.from(context).inflate(R.layout.md_bottom, this)
        orientation = HORIZONTAL

        mdBottomQuality.setTextRes(R.string.md_bottom_quality)
        mdBottomRecord.setTextRes(R.string.md_bottom_record)
        mdBottomSnapshot.setTextRes(R.string.md_bottom_snapshot)
        mdBottomSpeak.setTextRes(R.string.md_bottom_speak)
        mdBottomListen.setTextRes(R.string.md_bottom_listen)
        mdBottomFile.setTextRes(R.string.md_bottom_file)
        mdBottomDownload.setTextRes(R.string.md_bottom_download)
        mdBottomDelete.setTextRes(R.string.md_bottom_delete)

        mdBottomQuality.setOnClickListener {
            postMode(0)
        }
        mdBottomRecord.setOnClickListener {
            toggleRecord()
        }
        mdBottomSnapshot.setOnClickListener {
            toggleSnapshot()
        }
        mdBottomSpeak.setOnClickListener {
            toggleSpeak()
        }
        mdBottomListen.setOnClickListener {
            toggleListen()
        }
        mdBottomFile.setOnClickListener {
            postMode(5)
        }
        mdBottomDownload.setOnClickListener {
            postMode(6)
        }
        mdBottomDelete.setOnClickListener {
            postMode(7)
        }
    }

    // These flags are declared after init, but the listeners set there only run after construction
    // finishes, so these initial values are in place by the first tap.
    private var recordOn = false
    private var snapshotOn = false
    private var speakOn = false
    private var listenOn = false
    // In the toggles, 0 picks white backgrounds and 7 picks black30. Record is restyled only when
    // this is 7.
    private var mode = 0

    private val textEnable by lazy { ContextCompat.getColor(context, R.color.md_bottom_text_yes) }
    private val textDisable by lazy { ContextCompat.getColor(context, R.color.md_bottom_text_no) }
    private val bgWhite by lazy { ContextCompat.getColor(context, R.color.white) }
    private val bgBlack by lazy { ContextCompat.getColor(context, R.color.black30) }
    // Resolved on the first button tap. If the context is not an AppCompatActivity, this cast
    // throws at that point.
    private val event by lazy { EventBusHolder.of(context as AppCompatActivity) }

    private fun postMode(md: Int) {
        event.post(Opera.RealSign(md))
    }

    private fun toggleRecord() {
        // The flag is sent before it flips, so the first tap posts RealSign(1, false) and leaves
        // recordOn true.
        event.post(Opera.RealSign(1, recordOn))
        recordOn = !recordOn
        if (mode != 7) return
        // Shows the stop icon while recording is on and the record icon otherwise.
        mdBottomRecord.setStyle(textEnable, bgBlack, if (recordOn) R.mipmap.md_bottom_stop else R.mipmap.md_bottom_record_yes)
    }

    private fun toggleSnapshot() {
        event.post(Opera.RealSign(2, snapshotOn))
        snapshotOn = !snapshotOn
        // Snapshot is restyled in every mode, with a white background unless mode is 7.
        if (mode != 7) {
            mdBottomSnapshot.setStyle(textEnable, bgWhite, if (!snapshotOn) R.mipmap.md_bottom_snapshot_yes else R.mipmap.md_bottom_snapshot_no)
        } else {
            mdBottomSnapshot.setStyle(textEnable, bgBlack, if (!snapshotOn) R.mipmap.md_bottom_snapshot_yes else R.mipmap.md_bottom_snapshot_no)
        }

    }

    private fun toggleSpeak() {
        event.post(Opera.RealSign(3, speakOn))
        speakOn = !speakOn
        when (mode) {
            // For example, with speakOn false a tap posts RealSign(3, false), speakOn becomes
            // true, and mode 0 shows speak_no on white. Modes other than 0 and 7 keep the old
            // look.
            0 -> mdBottomSpeak.setStyle(textEnable, bgWhite, if (!speakOn) R.mipmap.md_bottom_speak_yes else R.mipmap.md_bottom_speak_no)
            7 -> mdBottomSpeak.setStyle(textEnable, bgBlack, if (!speakOn) R.mipmap.md_bottom_speak_yes else R.mipmap.md_bottom_speak_no)
        }
    }

    private fun toggleListen() {
        event.post(Opera.RealSign(4, listenOn))
        listenOn = !listenOn
        when (mode) {
            // Mirrors toggleSpeak: a tap with listenOn true posts RealSign(4, true), clears the
            // flag, and shows listen_yes.
            0 -> mdBottomListen.setStyle(textEnable, bgWhite, if (!listenOn) R.mipmap.md_bottom_listen_yes else R.mipmap.md_bottom_listen_no)
            7 -> mdBottomListen.setStyle(textEnable, bgBlack, if (!listenOn) R.mipmap.md_bottom_listen_yes else R.mipmap.md_bottom_listen_no)
        }
    }

    companion object
}
