/*
 * Custom title bar that inflates the md_title layout into itself and lets callers fill and style
 * its back button, title text, close button, extra icon or text action and divider line. After
 * construction, setup or setTitleRes/setTitle fill the bar, the listener setters wire clicks, and
 * setDarkTheme switches colours and icons. Both setTitleRes and setTitle hide the close button, so
 * only a later setup call with closeIcon true shows it again.
 */
package com.misavan.hapseemate.ui.other

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.misavan.hapseemate.R
import com.misavan.own.box.log.makeGone
import com.misavan.own.box.log.makeVisible
import kotlinx.android.synthetic.main.md_title.view.*
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource

class TitleView(ctx: Context, attrs: AttributeSet) : androidx.constraintlayout.widget.ConstraintLayout(ctx, attrs) {

    /**
     * Both listeners only finish the given activity; they differ solely in which button they are
     * attached to.
     */
    private class BackClickListener(private val activity: Activity) : View.OnClickListener {

        override fun onClick(v: View?) {
            activity.finish()
        }

    }

    private class CloseClickListener(private val activity: Activity) : View.OnClickListener {

        override fun onClick(v: View?) {
            activity.finish()
        }

    }

    init {
        LayoutInflater.from(ctx).inflate(R.layout.md_title, this)
        layoutParams = LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT)
    }

    fun setTitleRes(titleRes: Int) {
        // A resource id of 0 hides the title text instead of loading a resource.
        if (titleRes == 0) {
            mdTitleText.makeGone()
        } else {
            mdTitleText.textResource = titleRes
        }
        // Hides the close button whatever its earlier state.
        mdTitleClose.makeGone()
    }

    fun setTitle(title: String) {
        mdTitleText.text = title
        mdTitleClose.makeGone()
    }

    /**
     * Each icon flag maps true to visible and false to gone; titleRes 0 hides the title as in
     * setTitleRes.
     */
    fun setup(titleRes: Int, backIcon: Boolean, closeIcon: Boolean) {
        if (titleRes == 0) {
            mdTitleText.makeGone()
        } else {
            mdTitleText.textResource = titleRes
        }
        if (backIcon) {
            mdTitleBack.makeVisible()
        } else {
            mdTitleBack.makeGone()
        }
        if (closeIcon) {
            mdTitleClose.makeVisible()
        } else {
            mdTitleClose.makeGone()
        }
    }

    /**
     * Replaces any listener set earlier through setBackFinish, and the reverse.
     */
    fun setBackClickListener(listener: View.OnClickListener) {
        mdTitleBack.setOnClickListener(listener)
    }

    fun setBackFinish(activity: Activity) {
        mdTitleBack.setOnClickListener(BackClickListener(activity))
    }

    fun setCloseFinish(activity: Activity) {
        mdTitleClose.setOnClickListener(CloseClickListener(activity))
    }

    /**
     * Both extra actions are only ever made visible here; no method in this class hides them
     * again.
     */
    fun setOtherIcon(otherRes: Int, listener: View.OnClickListener) {
        mdTitleOther.makeVisible()
        mdTitleOther.imageResource = otherRes
        mdTitleOther.setOnClickListener(listener)
    }

    fun setOtherText(otherRes: Int, listener: View.OnClickListener) {
        mdTitleOtherText.makeVisible()
        mdTitleOtherText.textResource = otherRes
        mdTitleOtherText.setOnClickListener(listener)
    }

    // Passing true hides the divider line, false shows it.
    fun setLineVisible(visible: Boolean = true) {
        if (visible) {
            mdTitleLine.makeGone()
        } else {
            mdTitleLine.makeVisible()
        }
    }

    /**
     * Dark uses the black50 background, the white back icon and white title text and hides the
     * divider; light uses the translate colour, the default back icon and black80 text and shows
     * the divider.
     */
    fun setDarkTheme(dark: Boolean) {
        if (dark) {
            this.backgroundResource = R.color.black50
            mdTitleBack.imageResource = R.mipmap.default_back_white
            mdTitleText.textColorResource = R.color.white
            mdTitleLine.makeGone()
        } else {
            this.backgroundResource = R.color.translate
            mdTitleBack.imageResource = R.mipmap.default_back
            mdTitleText.textColorResource = R.color.black80
            mdTitleLine.makeVisible()
        }
    }

}
