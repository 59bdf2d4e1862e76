/*
 * Shows a one-time, full-screen playback hint whose marker image is moved down by a pixel offset
 * from the caller. Creating the object builds a non-cancelable, transparent, full-size dialog and
 * shows it at once. The inner view sets the marker's top margin to margin minus 8 dp and, outside
 * a Chinese locale, swaps the picture. Back presses are swallowed. Tapping the close icon stores
 * "isfirstopenlive" = "1" in Prefs and dismisses.
 */
package com.misavan.hapseemate.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.misavan.hapseemate.R
import com.misavan.own.box.LocaleUtil
import com.misavan.own.box.Prefs
import org.jetbrains.anko.imageResource

/**
 * margin is in pixels and becomes the top margin of the placeholder image after 8 dp is
 * subtracted.
 */
class GuidePlaybackDialog constructor(ac: AppCompatActivity, val margin: Int) :
    DialogInterface.OnKeyListener {
    private val activity: AppCompatActivity = ac
    private val dialog: AlertDialog

    init {
        val builder = AlertDialog.Builder(activity, R.style.ThemeOverlay_MaterialComponents_Dialog)
        builder.setOnKeyListener(this)
        builder.setCancelable(false)
        // The view reads margin during its init, which works because the constructor property is
        // set before this init block runs.
        builder.setView(GuidePlaybackView(activity))
        dialog = builder.create()
        val window = dialog.window
        // If there is no window, the default theme size and background apply.
        if (window != null) {
            val decorView = window.decorView
            decorView.setBackgroundColor(Color.TRANSPARENT)
            decorView.setPadding(0, 0, 0, 0)
            val lp = window.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.MATCH_PARENT
            window.attributes = lp
        }
        showDialog()
    }

    inner class GuidePlaybackView(context: Context) : RelativeLayout(context) {
        private var viewCache: HashMap<Int?, View?>? = null

        init {
            LayoutInflater.from(context).inflate(R.layout.dl_guide_playback, this)
            // MATCH_PARENT params make the inflated layout cover the whole window.
            layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // This converts 8 dp to pixels for the current density, and toInt truncates. For
            // example, at density 2.75 it gives 22 px, so a margin of 300 gives a topMargin of
            // 278. A margin below the converted value gives a negative top margin.
            val temp = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8f,
                context.resources.displayMetrics
            ).toInt()
            (findCachedView(R.id.dlGuidePlaybackPlace) as ImageView)
                .layoutParams.let {
                    // The cast throws ClassCastException if the placeholder's params are not
                    // MarginLayoutParams.
                    it as MarginLayoutParams
                }.topMargin = margin - temp
            // Under a Chinese locale the layout's own picture is kept.
            if (!LocaleUtil.isChineseLocale()) {
                (findCachedView(R.id.dlGuidePlaybackPic) as ImageView).imageResource = R.mipmap.guideliveicon
            }
            (findCachedView(R.id.dlGuidePlaybackClose) as ImageView)
                .setOnClickListener {
                // The flag is written before dismissal, even if dismiss later falls back to hide.
                Prefs.putString("isfirstopenlive", "1")
                dismissDialog() }
        }

        // Looks up a child view by id once and caches it.
        fun findCachedView(key: Int): View? {
            if (null == viewCache) viewCache = HashMap()
            // Ids whose lookup returned null are stored as null and searched again on later calls.
            var view = viewCache!![key]
            if (view == null) {
                view = findViewById(key)
                viewCache!![key] = view
            }
            return view
        }
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
        // Back key-down is consumed, so only the close icon closes the hint.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return false
    }

    fun showDialog() {
        try {
            // Exceptions fall back to hide, then to setCancelable(true), and none reach the
            // caller.
            dialog.show()
        } catch (e: Exception) {
            try {
                dialog.hide()
            } catch (e1: Exception) {
                dialog.setCancelable(true)
            }
        }
    }

    fun dismissDialog() {
        try {
            // Uses the same hide-then-cancelable fallback as showDialog.
            dialog.dismiss()
        } catch (e: Exception) {
            try {
                dialog.hide()
            } catch (e1: Exception) {
                dialog.setCancelable(true)
            }
        }
    }
}
