/*
 * A horizontal bottom bar of four tabs whose labels are set once at inflation and shrunk for some
 * locales. A tap on any tab posts Opera.MainSign(previous index, new index) on the hosting
 * activity's event bus, restyles all four tabs so only the tapped one uses the "yes" text color
 * and icon, and then stores the new index in num. Because the post comes before num is updated,
 * subscribers get both the old and the new tab.
 */
package com.misavan.hapseemate.ui.function.main

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.other.BaseAC
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.Opera
import com.misavan.own.box.LocaleUtil
import kotlinx.android.synthetic.main.md_bar.view.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.dimen

class BarView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * Read lazily so the dimension is resolved only when a special-language layout needs it.
     */
    private val smallTextSize: Float by lazy { this.context.dimen(R.dimen.text_small).toFloat() }

    /* sign */

    private val textYesColor: Int by lazy { ContextCompat.getColor(context, R.color.md_bar_text_yes) }

    private val textNoColor: Int by lazy { ContextCompat.getColor(context, R.color.md_bar_text_no) }

    /**
     * Both backgrounds resolve to white, so a selected tab differs from the others only by text
     * color and icon.
     */
    private val bgYesColor: Int by lazy { ContextCompat.getColor(context, R.color.white) }

    private val bgNoColor: Int by lazy { ContextCompat.getColor(context, R.color.white) }

    /* EventBus */

    private val eventBus: EventBus by lazy { EventBusHolder.getBus(context as BaseAC) }

    /* var */

    var num = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.md_bar, this)
        orientation = LinearLayout.HORIZONTAL

        context.apply {

            /* sign */

            mdBarCamera.setText(getString(R.string.device))
            mdBarNews.setText(getString(R.string.host_recode))
            mdBarSave.setText(getString(R.string.host_photos))
            mdBarMe.setText(getString(R.string.my))

            // When true, all four labels switch to the small text dimension, presumably so longer
            // translations fit.
            if (LocaleUtil.isSpecialLanguage()) {
                mdBarCamera.setTextSize2(smallTextSize)
                mdBarNews.setTextSize2(smallTextSize)
                mdBarSave.setTextSize2(smallTextSize)
                mdBarMe.setTextSize2(smallTextSize)
            }
        }

        /* init */

        mdBarCamera.setOnClickListener { onCameraClick() }

        mdBarNews.setOnClickListener { onNewsClick() }

        mdBarSave.setOnClickListener { onSaveClick() }

        mdBarMe.setOnClickListener { onMeClick() }

    }

    /**
     * Highlights only the camera tab and leaves num unchanged, so callers that reset the bar this
     * way must set num themselves.
     */
    fun refreshSigns() {

        mdBarCamera.setStyle(textYesColor, bgYesColor, R.mipmap.md_sign_camera_yes)
        mdBarNews.setStyle(textNoColor, bgNoColor, R.mipmap.md_sign_news_no)
        mdBarSave.setStyle(textNoColor, bgNoColor, R.mipmap.md_sign_save_no)
        mdBarMe.setStyle(textNoColor, bgNoColor, R.mipmap.md_sign_me_no)
    }

    fun onCameraClick() {

        // Example: if news is selected (num 1), tapping camera posts MainSign(1, 0), then num
        // becomes 0.
        eventBus.post(Opera.MainSign(num, 0))

        refreshSigns()

        num = 0
    }

    fun onNewsClick() {

        eventBus.post(Opera.MainSign(num, 1))

        mdBarCamera.setStyle(textNoColor, bgNoColor, R.mipmap.md_sign_camera_no)
        mdBarNews.setStyle(textYesColor, bgYesColor, R.mipmap.md_sign_news_yes)
        mdBarSave.setStyle(textNoColor, bgNoColor, R.mipmap.md_sign_save_no)
        mdBarMe.setStyle(textNoColor, bgNoColor, R.mipmap.md_sign_me_no)

        // Set after the post so the next tap reports 1 as the previous tab.
        num = 1
    }

    fun onSaveClick() {

        eventBus.post(Opera.MainSign(num, 2))

        mdBarCamera.setStyle(textNoColor, bgNoColor, R.mipmap.md_sign_camera_no)
        mdBarNews.setStyle(textNoColor, bgNoColor, R.mipmap.md_sign_news_no)
        mdBarSave.setStyle(textYesColor, bgYesColor, R.mipmap.md_sign_save_yes)
        mdBarMe.setStyle(textNoColor, bgNoColor, R.mipmap.md_sign_me_no)

        num = 2
    }

    fun onMeClick() {

        eventBus.post(Opera.MainSign(num, 3))

        mdBarCamera.setStyle(textNoColor, bgNoColor, R.mipmap.md_sign_camera_no)
        mdBarNews.setStyle(textNoColor, bgNoColor, R.mipmap.md_sign_news_no)
        mdBarSave.setStyle(textNoColor, bgNoColor, R.mipmap.md_sign_save_no)
        mdBarMe.setStyle(textYesColor, bgYesColor, R.mipmap.md_sign_me_yes)

        num = 3
    }

    companion object
}
