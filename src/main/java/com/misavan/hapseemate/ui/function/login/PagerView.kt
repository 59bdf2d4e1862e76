/*
 * Inflates md_pager and sets it up either as a picture page or as a closing page. showPage(true,
 * index) chooses the picture from the index and from whether the locale is Chinese.
 * showPage(false) hides the picture, sets the background to R.color.translate and shows the top
 * and bottom layouts. animateOut moves those two layouts apart while half-fading them, so it acts
 * on the layouts that showPage(false) makes visible.
 */
package com.misavan.hapseemate.ui.function.login

import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.LayoutInflater

import androidx.constraintlayout.widget.ConstraintLayout

import com.misavan.hapseemate.R
import com.misavan.own.box.LocaleUtil
import com.misavan.own.box.log.makeGone
import com.misavan.own.box.log.makeVisible

import kotlinx.android.synthetic.main.md_pager.view.*

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageResource

class PagerView(context: Context) : ConstraintLayout(context) {

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.md_pager, this)
        layoutParams =
            ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
    }

    fun showPage(guide: Boolean = false, index: Int = 1) {
        if (guide) {
            when (index) {
                // Index 2 in a Chinese locale gives md_pager_two, otherwise md_pager_two_en; index
                // 3 works the same way.
                2 -> mdPagerPic.imageResource = if (LocaleUtil.isChineseLocale()){
                    R.mipmap.md_pager_two
                } else {
                    R.mipmap.md_pager_two_en

                }
                3 -> mdPagerPic.imageResource = if (LocaleUtil.isChineseLocale()){
                    R.mipmap.md_pager_three
                } else {
                    R.mipmap.md_pager_three_en

                }
                else -> if (!LocaleUtil.isChineseLocale()){
                    mdPagerPic.imageResource = R.mipmap.md_pager_one_en
                }
            }
        } else {
            makeGone(mdPagerPic)
            mdPagerLayout.backgroundResource = R.color.translate
            makeVisible(mdPagerTopLayout)
            makeVisible(mdPagerBottomLayout)
        }
    }

    /**
     * Both sets wait 500 ms and then run for 2000 ms, so they move together. The listener is on
     * the top set only, so its callbacks follow that set.
     */
    fun animateOut(listener: AnimatorListenerAdapter) {
        val topAlpha = ObjectAnimator.ofFloat(mdPagerTopLayout, "alpha", 1f, 0.5f)
        val topMoveY = ObjectAnimator.ofFloat(mdPagerTopLayout, "translationY", 0f, -1000f)
        val bottomAlpha = ObjectAnimator.ofFloat(mdPagerBottomLayout, "alpha", 1f, 0.5f)
        val bottomMoveY = ObjectAnimator.ofFloat(mdPagerBottomLayout, "translationY", 0f, 1000f)
        val tops = AnimatorSet()
        tops.play(topAlpha).with(topMoveY)
        tops.addListener(listener)
        val bottoms = AnimatorSet()
        bottoms.play(bottomAlpha).with(bottomMoveY)
        tops.duration = 2000
        tops.startDelay = 500
        bottoms.duration = 2000
        bottoms.startDelay = 500
        tops.start()
        bottoms.start()
    }
}
