/*
 * A list row for an EventBaseBean that shows its name and time, with a checkbox driven by the
 * bean's isCheckOrVisi field: -1 hides it, 0 shows it unchecked and 1 shows it checked. User taps
 * write the new state back into that field and post Opera.NewsSelect so listeners can react to the
 * selection.
 */
package com.misavan.hapseemate.ui.function.main

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.other.BaseAC
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.Opera
import com.misavan.own.box.log.makeGone
import com.misavan.own.box.log.makeVisible
import com.misavan.own.md.old.EventBaseBean
import kotlinx.android.synthetic.main.md_news.view.*

class NewsView(context: Context) : FrameLayout(context) {

    init {
        LayoutInflater.from(context).inflate(R.layout.md_news, this)
        layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT)
    }

    fun bind(data: EventBaseBean, ac: BaseAC) {
        mdNewsName.text = data.name
        mdNewsHint.text = ac.getString(R.string.host_setting_motion) + " " + data.time
        // Any other value leaves the checkbox as it was.
        when (data.isCheckOrVisi) {
            -1 -> {
                mdNewsCheck.isChecked = false
                mdNewsCheck.makeGone()
            }
            0 -> {
                mdNewsCheck.isChecked = false
                mdNewsCheck.makeVisible()
            }
            1 -> {
                mdNewsCheck.isChecked = true
                mdNewsCheck.makeVisible()
            }
        }

        /* init */

        mdNewsCheck.setOnClickListener {

            if (mdNewsCheck.isChecked)
                data.isCheckOrVisi = 1
            else
                data.isCheckOrVisi = 0

            EventBusHolder.getBus(ac).post(Opera.NewsSelect())
        }

        // A tap on the row toggles the box only while it is visible, so rows with isCheckOrVisi -1
        // ignore taps.
        setOnClickListener {

            if (mdNewsCheck.visibility == android.view.View.VISIBLE) {
                if (mdNewsCheck.isChecked) {
                    mdNewsCheck.isChecked = false
                    data.isCheckOrVisi = 0
                } else {
                    mdNewsCheck.isChecked = true
                    data.isCheckOrVisi = 1
                }
                EventBusHolder.getBus(ac).post(Opera.NewsSelect())
            }

        }

    }
}
