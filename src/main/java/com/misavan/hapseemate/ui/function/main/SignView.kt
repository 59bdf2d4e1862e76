/*
 * Icon-plus-label tile inflated from md_sign, which callers restyle through setStyle and relabel
 * by plain string or string resource, or resize in pixels.
 */
package com.misavan.hapseemate.ui.function.main

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.misavan.hapseemate.R
import kotlinx.android.synthetic.main.md_sign.view.*
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource

class SignView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    init {
        LayoutInflater.from(context).inflate(R.layout.md_sign, this)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    /**
     * Both colors are resolved ARGB ints rather than resource ids, while resId is a drawable
     * resource. bgColor paints the whole tile.
     */
    fun setStyle(textColor: Int, bgColor: Int, resId: Int) {
        mdSignPic.imageResource = resId
        mdSignText.textColor = textColor
        backgroundColor = bgColor
    }

    fun setText(text: String) {
        mdSignText.text = text
    }

    fun setTextRes(res: Int) {
        mdSignText.textResource = res
    }
    /**
     * The size is taken as raw pixels, so callers must convert from sp or dp themselves.
     */
    fun setTextSize2(res: Float) {
        mdSignText.setTextSize(TypedValue.COMPLEX_UNIT_PX,res)
    }
}
