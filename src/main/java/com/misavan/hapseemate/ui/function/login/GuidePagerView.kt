/*
 * Runs a four-page guide in a ViewPager with one indicator dot per page. initPages builds the
 * pages, sets an adapter over that fixed list and listens for scrolling: dragging posts
 * LoginPlaying(true) to the activity's event bus, and settling posts LoginPlaying(false).
 * Selecting the last page starts that page's exit animation. The animation hides the dots when it
 * begins; when it ends, it writes a preference, posts LoginGuide and hides both the pager and this
 * view. initPages reads the synthetic views, so it relies on the layout that init inflates.
 */
package com.misavan.hapseemate.ui.function.login

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.other.BaseAC
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.Opera
import com.misavan.own.box.Prefs
import com.misavan.own.box.log.makeGone
import com.misavan.own.box.log.makeVisible

import kotlinx.android.synthetic.main.md_guide_pager.view.*

class GuidePagerView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    init {
        LayoutInflater.from(context)
            .inflate(R.layout.md_guide_pager, this)
        layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )
    }

    fun initPages(ac: BaseAC) {
        makeVisible(this)
        // Dots are listed in page order because onPageSelected colours dots[i] by comparing i with
        // the page position.
        val dots = ArrayList<View>()
        dots.add(mdGuidePagerDotOne)
        dots.add(mdGuidePagerDotTwo)
        dots.add(mdGuidePagerDotThree)
        dots.add(mdGuidePagerDotFour)
        val pagers = ArrayList<View>()
        val pagerOne = PagerView(context)
        pagerOne.showPage(true, 1)
        pagers.add(pagerOne)
        val pagerTwo = PagerView(context)
        pagerTwo.showPage(true, 2)
        pagers.add(pagerTwo)
        val pagerThree = PagerView(context)
        pagerThree.showPage(true, 3)
        pagers.add(pagerThree)
        // The fourth page is built with guide false, which gives it the top and bottom layouts
        // that animateOut later moves.
        val pagerFour = PagerView(context)
        pagerFour.showPage(false)
        pagers.add(pagerFour)
        mdGuidePager.adapter = GuidePagerAdapter(pagers)
        mdGuidePager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {
                when (state) {
                    // SCROLL_STATE_IDLE matches neither branch and posts nothing.
                    ViewPager.SCROLL_STATE_DRAGGING ->
                        EventBusHolder.get(ac).post(Opera.LoginPlaying(true))
                    ViewPager.SCROLL_STATE_SETTLING ->
                        EventBusHolder.get(ac).post(Opera.LoginPlaying(false))
                }
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                for (i in dots.indices) {
                    // For position 2, dots[2] gets yuan_xing_red and the other three get
                    // yuan_xing_gray.
                    dots[i].setBackgroundResource(if (position == i) R.drawable.yuan_xing_red else R.drawable.yuan_xing_gray)
                }
                // Index 3 is the last page; the cast below holds because pagers[3] was built as a
                // PagerView.
                if (position == 3) {
                    (pagers[3] as PagerView).animateOut(object : AnimatorListenerAdapter() {

                        override fun onAnimationStart(animation: Animator) {
                            dots.forEach {
                                makeGone(it)
                            }
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            // This value is stored only from the end callback of the exit
                            // animation.
                            Prefs.putString("isfirstopenloginsplash", "1")
                            EventBusHolder.get(ac).post(Opera.LoginGuide())

                            makeGone(mdGuidePager)
                            makeGone(this@GuidePagerView)
                        }
                    })

                }
            }
        })
    }

    class GuidePagerAdapter(private val pagers: ArrayList<View>) : PagerAdapter() {
        /**
         * The identity check works because instantiateItem returns the page view itself as the
         * key.
         */
        override fun isViewFromObject(p0: View, p1: Any): Boolean = p0 === p1

        override fun getCount(): Int = pagers.size

        /**
         * 删除页卡
         * @param container ViewGroup 这个应该是ViewPager
         * @param position Int
         * @param `object` Any
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Only detaches the stored view; instantiateItem adds that same instance again, so
            // pages are never rebuilt.
            container.removeView(pagers[position])
        }

        /**
         * 这个方法用来初始化页卡 返回一个对象作为页卡的直接方法
         * @param container ViewGroup
         * @param position Int
         * @return Any
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(pagers[position])
            return pagers[position];
        }
    }
}
