/*
 * Inflates the md_light layout into this frame and shows one Light: bindLight picks the open or
 * closed picture and title from mate.mode and writes mate.time beside them.
 */
package com.misavan.hapseemate.ui.function.config

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.other.BaseAC
import com.misavan.own.md.mate.Light

import kotlinx.android.synthetic.main.md_light.view.*

import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textResource

class LightView(context: Context) : FrameLayout(context) {
    private var viewCache: HashMap<Int, View>? = null

    init {
        LayoutInflater.from(context)
                .inflate(R.layout.md_light, this)
        // Full width and the height of the content; set here so that a parent which adds this view
        // without its own params uses these.
        layoutParams= FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT)
    }

    fun bindLight(ac: BaseAC, mate: Light) {
        //状态
        if (mate.mode) {
            mdLightPic.imageResource = R.mipmap.md_light_open
            mdLightTitle.textResource = R.string.md_light_open
        } else {
            mdLightPic.imageResource = R.mipmap.md_light_close
            mdLightTitle.textResource = R.string.md_light_close
        }
        mdLightTime.text = mate.time

    }

    /**
     * Looks an id up once with findViewById and returns the same view from the map on later calls;
     * the map is created on first use.
     */
    fun findCachedView(key: Int): View {
        if (null == viewCache) viewCache = HashMap()
        return viewCache!!.getOrPut(key) { findViewById(key) }
    }
}
