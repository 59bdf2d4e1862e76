/*
 * Title bar that inflates its layout into itself and switches among three display modes by showing
 * or hiding a speed label, a sign text and a logo. setMode records the mode, and
 * setSpeedAndSignText writes text only while that mode is 0. All child lookups go through
 * getCachedView, which remembers each view after its first findViewById.
 */
package com.misavan.hapseemate.ui.function.real

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.misavan.hapseemate.R
import com.misavan.own.box.log.makeGone
import com.misavan.own.box.log.makeVisible
import java.util.HashMap
import org.jetbrains.anko.textResource

class RealTitleView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs) {

    companion object {}

    // 0: live view, 1: playback, 2: logo only
    private var currentMode: Int = 0

    /**
     * Created on the first getCachedView call; maps a view id to its found child view.
     */
    private var viewCache: HashMap<Int, View>? = null

    init {
        // Passing this as the root attaches the inflated children here, so findViewById on this
        // view finds them.
        LayoutInflater.from(context).inflate(R.layout.md_real_title, this)
        layoutParams = ConstraintLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        )
    }

    fun setBackClickListener(l: View.OnClickListener) {
        (getCachedView(R.id.mdRealTitleBack) as ImageView).setOnClickListener(l)
    }

    /**
     * A value other than 0, 1 or 2 still updates currentMode but changes no visibility.
     */
    fun setMode(mode: Int) {
        currentMode = mode
        when (mode) {
            0 -> {
                (getCachedView(R.id.mdRealTitleSpeed) as TextView).makeVisible()
                (getCachedView(R.id.mdRealTitleSignText) as TextView).makeVisible()
                (getCachedView(R.id.mdRealTitleSignLogo) as ImageView).makeGone()
                (getCachedView(R.id.mdRealTitleSignText) as TextView).textResource = R.string.host00_live_view
            }
            1 -> {
                (getCachedView(R.id.mdRealTitleSpeed) as TextView).makeGone()
                (getCachedView(R.id.mdRealTitleSignText) as TextView).makeVisible()
                (getCachedView(R.id.mdRealTitleSignLogo) as ImageView).makeGone()
                (getCachedView(R.id.mdRealTitleSignText) as TextView).textResource = R.string.play_record_play_back
            }
            // Only hides the sign text, so its last text stays set.
            2 -> {
                (getCachedView(R.id.mdRealTitleSpeed) as TextView).makeGone()
                (getCachedView(R.id.mdRealTitleSignText) as TextView).makeGone()
                (getCachedView(R.id.mdRealTitleSignLogo) as ImageView).makeVisible()
            }
        }
    }

    fun setSpeedAndSignText(signText: String, speedText: String?) {
        // In modes 1 and 2 the texts are dropped, not kept, so a later setMode(0) shows the
        // live-view label instead.
        if (currentMode == 0) {
            (getCachedView(R.id.mdRealTitleSpeed) as TextView).text = speedText
            (getCachedView(R.id.mdRealTitleSignText) as TextView).text = signText
        }
    }

    fun getCachedView(id: Int): View {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var el = viewCache!![id]
        if (el != null) return el
        // Reached only on the first lookup of each id.
        el = findViewById<View>(id)
        viewCache!![id] = el
        return el
    }
}
