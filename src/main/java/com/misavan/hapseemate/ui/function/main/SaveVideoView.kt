/*
 * Renders one saved-video row: camera name, capture time, a thumbnail loaded with Glide and a
 * selection checkbox, all bound from a VideoMate. The item's isCheckOrVisi value decides how the
 * checkbox looks. Every selection tap writes the new state back into that same VideoMate and then
 * posts Opera.SaveSelect(1) on the activity's event bus. When the checkbox is hidden, tapping the
 * row or the thumbnail opens VideoPalyActivity with the row position instead.
 */
package com.misavan.hapseemate.ui.function.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.bumptech.glide.Glide
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ac.VideoPalyActivity
import com.misavan.hapseemate.ui.other.BaseAC
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.Opera
import com.misavan.own.box.log.makeGone
import com.misavan.own.box.log.makeVisible
import com.misavan.own.md.mate.VideoMate
import kotlinx.android.synthetic.main.md_save_video.view.*
import org.jetbrains.anko.imageResource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SaveVideoView(context: Context) : FrameLayout(context) {
    init {
        LayoutInflater.from(context).inflate(R.layout.md_save_video, this)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    fun bind(data: VideoMate, position: Int, ac: BaseAC) {
        mdSaveVideoCameraName.setText(data.camName);
        // data.time goes into Date, so it is read as epoch milliseconds and shown in the device
        // time zone, with two spaces between the date and the clock.
        mdSaveVideoTime.setText(SimpleDateFormat("yyyy/MM/dd  HH:mm:ss", Locale.CHINA).format
        (Date(data.time)));

        // Mode 0 loads the thumbnail from data.bitmap and any other mode loads it from data.path.
        // In both cases black05 shows while loading and md_save_video_pic replaces a failed load.
        if (data.mode != 0) {
            Glide.with(ac as Activity).load(data.path)
                    .placeholder(R.color.black05)
                    .error(R.mipmap.md_save_video_pic)
                    .into(mdSaveVideoPic);
        } else {
            Glide.with(ac as Activity).load(data.bitmap)
                    .placeholder(R.color.black05)
                    .error(R.mipmap.md_save_video_pic)
                    .into(mdSaveVideoPic);
        }

        // The thumbnail needs its own listener because a clickable child takes the tap before the
        // row sees it, so it repeats the row's logic below.
        mdSaveVideoPic.setOnClickListener {
            if (mdSaveVideoCheck.visibility == View.VISIBLE) {
                if (mdSaveVideoCheck.isChecked) {
                    data.isCheckOrVisi = 0
                    mdSaveVideoCheck.isChecked = false
                } else {
                    data.isCheckOrVisi = 1
                    mdSaveVideoCheck.isChecked = true
                }
                // Posted only after the item and the checkbox are updated, so anything reading
                // isCheckOrVisi on this event sees the new value.
                EventBusHolder.of(ac).post(Opera.SaveSelect(1))
            } else {
                val intent = Intent(ac, VideoPalyActivity::class.java)
                // The extra key is spelled "postion", and the receiving activity has to read it
                // under exactly that key.
                intent.putExtra("postion", position)
                ac.startActivity(intent)
            }
        };

        // Only mode 1 gets the fm_save_item_cloud icon; 0 and every other value get fm_save_item.
        if (data.mode != 1) {
            mdSaveVideoCamera.imageResource = R.mipmap.fm_save_item
        } else {
            mdSaveVideoCamera.imageResource = R.mipmap.fm_save_item_cloud
        }

        // -1: selection hidden, 0: shown unchecked, 1: shown checked
        when (data.isCheckOrVisi) {
            // Values outside -1..1 match no branch and leave the checkbox's visibility and checked
            // state as they were.
            1 -> {
                mdSaveVideoCheck.isChecked = true
                mdSaveVideoCheck.makeVisible()
            }
            0 -> {
                mdSaveVideoCheck.isChecked = false
                mdSaveVideoCheck.makeVisible()
            }
            -1 -> {
                mdSaveVideoCheck.isChecked = false
                mdSaveVideoCheck.makeGone()
            }
        }

        // A CompoundButton flips isChecked before this listener runs, so the value read here is
        // already the new state and is copied into the item.
        mdSaveVideoCheck.setOnClickListener {
            if (mdSaveVideoCheck.isChecked) {
                data.isCheckOrVisi = 1
            } else {
                data.isCheckOrVisi = 0
            }
            EventBusHolder.of(ac).post(Opera.SaveSelect(1))
        }

        setOnClickListener {
            if (mdSaveVideoCheck.visibility == View.VISIBLE) {
                if (mdSaveVideoCheck.isChecked) {
                    data.isCheckOrVisi = 0
                    mdSaveVideoCheck.isChecked = false
                } else {
                    data.isCheckOrVisi = 1
                    mdSaveVideoCheck.isChecked = true
                }
                EventBusHolder.of(ac).post(Opera.SaveSelect(1))
            } else {
                val intent = Intent(ac, VideoPalyActivity::class.java)
                intent.putExtra("postion", position)
                ac.startActivity(intent)
            }

        }
    }
}
