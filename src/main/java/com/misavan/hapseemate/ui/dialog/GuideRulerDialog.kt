/*
 * Shows a one-time, full-screen time-ruler hint whose close icon sits a caller-given number of
 * pixels above the bottom. Creating the object builds a non-cancelable, transparent, full-size
 * dialog and shows it immediately. Back presses are swallowed, so only tapping the close icon ends
 * it. That tap stores "isfirstopentimeruler" = "1" in Prefs and then dismisses.
 */
package com.misavan.hapseemate.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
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
import com.misavan.own.box.Prefs

/**
 * margin is in pixels and is applied unchanged as the close icon's bottom margin; nothing converts
 * it from dp.
 */
class GuideRulerDialog constructor(ac: AppCompatActivity, val margin: Int) :
    DialogInterface.OnKeyListener {
    private val activity: AppCompatActivity = ac
    private val dialog: AlertDialog

    init {
        val builder = AlertDialog.Builder(activity, R.style.ThemeOverlay_MaterialComponents_Dialog)
        builder.setOnKeyListener(this)
        builder.setCancelable(false)
        // The view reads margin in its init, which works because margin is assigned before this
        // init block runs.
        builder.setView(GuideRulerView(activity))
        dialog = builder.create()
        val window = dialog.window
        // If there is no window, the theme's default size and background remain.
        if (window != null) {
            val decorView = window.decorView
            decorView.setBackgroundColor(Color.TRANSPARENT)
            decorView.setPadding(0, 0, 0, 0)
            val lp = window.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.MATCH_PARENT
            window.attributes = lp
        }
        // Each construction shows the hint without first checking the Prefs flag.
        showDialog()
    }

    inner class GuideRulerView(context: Context) : RelativeLayout(context) {
        private var viewCache: HashMap<Int?, View?>? = null

        init {
            LayoutInflater.from(context).inflate(R.layout.dl_guide_ruler, this)
            // MATCH_PARENT params let the inflated layout fill the window.
            layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            (findCachedView(R.id.dlGuideRulerClose) as ImageView)
                .layoutParams.let {
                    // The cast throws ClassCastException if the close icon's params are not
                    // MarginLayoutParams. For example, a margin of 120 places the icon 120 px
                    // above its bottom reference.
                    it as MarginLayoutParams
                }.bottomMargin = margin
            (findCachedView(R.id.dlGuideRulerClose) as ImageView)
                .setOnClickListener {
                // The flag is stored before dismissDialog, so it is written even if dismissal
                // falls back to hide.
                Prefs.putString("isfirstopentimeruler", "1")
                dismissDialog() }
        }

        // Looks up a child view by id once and caches it.
        fun findCachedView(key: Int): View? {
            if (null == viewCache) viewCache = HashMap()
            // Null lookups are cached as null and retried on the next call.
            var view = viewCache!![key]
            if (view == null) {
                view = findViewById(key)
                viewCache!![key] = view
            }
            return view
        }
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
        // Back key-down returns true and does nothing else, so the dialog stays open.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return false
    }

    fun showDialog() {
        try {
            // Exceptions fall back to hide, then to setCancelable(true), all swallowed.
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
            // Uses the same swallowing fallback chain as showDialog.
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
