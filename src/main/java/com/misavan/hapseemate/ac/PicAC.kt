/*
 * Pager screen that shows the items of one saved group, looked up in SaveFM by the "lv_postion"
 * extra and opened at the "gv_postion" index. onData loads the list and wires the title, share and
 * delete buttons and the pager. nowPosition follows the shown page through onPageSelected, and
 * share and delete act on that item. One second after setup the requested orientation becomes
 * SCREEN_ORIENTATION_USER. onConfigurationChanged then switches between a white portrait layout,
 * with the pager between the title and the delete bar, and a black full-screen landscape layout
 * where a tap on a page slides both bars away or back.
 */
package com.misavan.hapseemate.ac

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.View
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.misavan.hapseemate.R
import com.misavan.hapseemate.fm.save.SaveFM
import com.misavan.hapseemate.ui.adapter.old.VideoPagerAdapter
import com.misavan.hapseemate.ui.dialog.common.MessageDialog
import com.misavan.hapseemate.ui.other.BaseAC
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.Opera
import com.misavan.own.box.ShareHelper
import com.misavan.own.box.ViewAnimator
import com.misavan.own.box.log.makeGone
import com.misavan.own.box.log.makeVisible
import com.misavan.own.md.mate.VideoMate
import java.io.File
import kotlinx.android.synthetic.main.ac_pic.*
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource

class PicAC : BaseAC(), ViewPager.OnPageChangeListener {
    
    /**
     * Items of the chosen group; share, delete and the title all index it with nowPosition.
     */
    private lateinit var mates: ArrayList<VideoMate>
    private lateinit var adapter: VideoPagerAdapter
    /**
     * Index of the shown page, set from the start extra and on every onPageSelected; readers check
     * it against mates.size first because it can be past the end.
     */
    private var nowPosition = 0
    /**
     * Starts as portrait and changes only in onConfigurationChanged; onShowHideView does nothing
     * unless this is landscape.
     */
    private var nowOrientation = Configuration.ORIENTATION_PORTRAIT
    
    
    override fun onCreate() {
        setContentView(R.layout.ac_pic)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    
    override fun onData() {
        val resultLvPosition = intent.getIntExtra("lv_postion", 0)
        val resultGvPosition = intent.getIntExtra("gv_postion", 0)
        // With no group at that index there is nothing to show, so the activity closes before any
        // view is wired and mates is never set.
        val item = SaveFM.getPhotoMate(resultLvPosition)
        if (item == null) {
            finish()
            return
        }
        mates = item.mates
        
        val ac: Activity = this@PicAC
        //标题
        acPicTitle.setBackFinish(ac)
        acPicTitle.setOtherIcon(R.mipmap.details_share, object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Skips sharing when the index is past the end, e.g. nowPosition 3 with 3 items.
                if (mates.size <= nowPosition) {
                    return
                }
                val video = mates[nowPosition]
                ShareHelper.share(ac, video.path)
            }
        })
        //Pager
        adapter = VideoPagerAdapter(Glide.with(ac), mates, object : View.OnClickListener {
            override fun onClick(v: View?) {
                onShowHideView()
            }
        })
        acPicPager.setAdapter(adapter)
        acPicPager.setCurrentItem(resultGvPosition)
        nowPosition = resultGvPosition
        // Set here by hand because the page listener is added only on the next line, so the
        // initial setCurrentItem is never reported to onPageSelected.
        acPicTitle.setTitle(mates[nowPosition].camName)
        acPicPager.addOnPageChangeListener(this@PicAC)
        //删除
        acPicDelete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onDelete()
            }
        })
        // allow rotation a moment after the screen is shown
        acPicDelete.postDelayed(object : Runnable {
            override fun run() {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            }
        }, 1000)
        
    }
    
    /**
     * Restyles the screen for the orientation read from the current resources: background, system
     * bars, full-screen flags, title theme, delete bar and pager constraints. Any orientation
     * other than portrait or landscape leaves everything as it was.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A destroyed activity gets no view changes.
        if (isDestroyed) {
            return
        }
        nowOrientation = resources.configuration.orientation
        if (Configuration.ORIENTATION_PORTRAIT == nowOrientation) {
            onBg(R.color.white)
            onSystemBar(true)
            fullScreen(false)
            
            acPicTitle.setDarkTheme(false)
            
            acPicDeleteLine.makeVisible()
            acPicDelete.backgroundResource = R.color.translate
            
            // In portrait the pager is held below the title and above the delete divider, so
            // neither bar covers it.
            val v1 = acPicPager.layoutParams as ConstraintLayout.LayoutParams
            v1.topToBottom = R.id.acPicTitle
            v1.bottomToTop = R.id.acPicDeleteLine
            v1.topToTop = ConstraintLayout.LayoutParams.MATCH_PARENT
            v1.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            // Clears any slide left by onShowHideView so both bars start in place after rotating.
            acPicTitle.translationY = 0F
            acPicDelete.translationY = 0F
        } else if (Configuration.ORIENTATION_LANDSCAPE == nowOrientation) {
            onBg(R.color.black)
            onSystemBar(false)
            fullScreen(true)
            
            acPicTitle.setDarkTheme(true)
            
            acPicDeleteLine.makeGone()
            acPicDelete.backgroundResource = R.color.black50
            
            // In landscape the pager loses its links to the title and divider; the divider is
            // hidden and the delete bar gets the black50 background.
            val v1 = acPicPager.layoutParams as ConstraintLayout.LayoutParams
            v1.topToBottom = ConstraintLayout.LayoutParams.UNSET
            v1.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            v1.topToTop = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
            v1.bottomToBottom = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
            // Same reset as in portrait, so a new landscape session always starts with the bars
            // visible.
            acPicTitle.translationY = 0F
            acPicDelete.translationY = 0F
        }
        
        
    }
    
    override fun onPageScrollStateChanged(state: Int) {
    
    }
    
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    
    }
    
    /**
     * Keeps nowPosition in step with the pager; the title changes only when the index lies within
     * mates.
     */
    override fun onPageSelected(position: Int) {
        nowPosition = position
        if (acPicTitle != null) {
            if (nowPosition < mates.size) {
                acPicTitle.setTitle(mates[nowPosition].camName)
            }
        }
        invalidateOptionsMenu()
    }
    
    /**
     * Asks before deleting the shown item's file. Cancel only dismisses the dialog. OK dismisses
     * it and, if the file exists and is deleted, removes the item from mates and posts
     * SaveResult(0) on the bus. The activity then finishes in every OK case, including when the
     * file is missing or the delete fails.
     */
    private fun onDelete() {
        if (mates.size <= nowPosition) {
            return
        }
        val video = mates[nowPosition]
        val path = video.path
        // The file is taken now from the item shown when delete was pressed, not when OK is
        // tapped.
        val file = java.io.File(path)
        val cancelDialog = MessageDialog()
        cancelDialog.showMessage(this, getText(R.string.dialog_hint).toString(), getString(R.string.host_delete_file), getText(R.string.cancel).toString(), getText(R.string.ok).toString(), DialogDismissListener(cancelDialog), object : View.OnClickListener {
            override fun onClick(v: View) {
                cancelDialog.dismiss()
                if (file.exists()) {
                    if (file.delete()) {
                        mates.removeAt(nowPosition)
                        EventBusHolder.of(this@PicAC).post(Opera.SaveResult(0))
                    }
                }
                finish()
            }
        })
    }
    
    /**
     * Sets or clears FLAG_FULLSCREEN through the window attributes and switches
     * FLAG_LAYOUT_NO_LIMITS with it; landscape passes true and portrait passes false.
     */
    private fun fullScreen(enable: Boolean) {
        val attrs = window.attributes
        if (enable) {
            attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
            window.attributes = attrs
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        } else {
            attrs.flags = attrs.flags and (WindowManager.LayoutParams.FLAG_FULLSCREEN).inv()
            window.attributes = attrs
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }
    }
    
    /**
     * 0 clears every system UI flag, so the status and navigation bars show again. Hiding uses
     * sticky immersive mode, where a swipe shows the bars only for a moment.
     */
    private fun onSystemBar(show: Boolean) {
        val decorView = window.decorView
        val uiOptions = if (show) {
            0
        } else {
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        decorView.systemUiVisibility = uiOptions
    }
    
    /**
     * Resolves the color resource id and paints the window's decor view with it; the local bgColor
     * shadows the parameter.
     */
    private fun onBg(bgColor: Int) {
        val decorView = window.decorView
        val bgColor = ContextCompat.getColor(this@PicAC, bgColor)
        decorView.backgroundColor = bgColor
    }
    
    /**
     * Only in landscape. A title at translationY 0 counts as shown, so both bars are animated with
     * false; any other offset animates them with true. The title's offset alone decides the state
     * for both views.
     */
    private fun onShowHideView() {
        if (nowOrientation != Configuration.ORIENTATION_LANDSCAPE) {
            return
        }
        if (acPicTitle.translationY == 0F) {
            ViewAnimator.animateVertical(acPicTitle, false, true)
            ViewAnimator.animateVertical(acPicDelete, false, false)
        } else {
            ViewAnimator.animateVertical(acPicTitle, true, true)
            ViewAnimator.animateVertical(acPicDelete, true, false)
        }
    }
}
