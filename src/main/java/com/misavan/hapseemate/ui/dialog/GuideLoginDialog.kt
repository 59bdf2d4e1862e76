/*
 * Shows a one-time, full-screen login hint over a BaseAC activity. Creating the object builds a
 * non-cancelable dialog, makes its window transparent and full size, and shows it at once. Back
 * presses are consumed, so the close icon is the only way out. Tapping it stores
 * "isfirstopenlogin" = "1" in Prefs and then dismisses. Outside a Chinese locale the layout's
 * picture is replaced by an English image.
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
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.other.BaseAC
import com.misavan.own.box.LocaleUtil
import com.misavan.own.box.Prefs
import org.jetbrains.anko.imageResource

class GuideLoginDialog constructor(ac: BaseAC) : DialogInterface.OnKeyListener {
    private val activity: BaseAC = ac
    private val dialog: AlertDialog

    init {
        val builder = AlertDialog.Builder(activity, R.style.ThemeOverlay_MaterialComponents_Dialog)
        builder.setOnKeyListener(this)
        builder.setCancelable(false)
        // The view's click handler calls dismissDialog only after a tap, and by then dialog has
        // been assigned.
        builder.setView(GuideLoginView(activity))
        dialog = builder.create()
        val window = dialog.window
        // If there is no window, the theme's default background and size stay in effect.
        if (window != null) {
            val decorView = window.decorView
            decorView.setBackgroundColor(Color.TRANSPARENT)
            decorView.setPadding(0, 0, 0, 0)
            val lp = window.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.MATCH_PARENT
            window.attributes = lp
        }
        // Every construction shows the hint immediately, and nothing here checks the Prefs flag
        // first.
        showDialog()
    }

    inner class GuideLoginView(context: Context) : RelativeLayout(context) {
        private var viewCache: HashMap<Int?, View?>? = null

        init {
            LayoutInflater.from(context).inflate(R.layout.dl_guide_login, this)
            // MATCH_PARENT params let the inflated content fill the full-screen window.
            layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Under a Chinese locale the picture from the layout stays unchanged.
            if (!LocaleUtil.isChineseLocale()) {
                (findCachedView(R.id.dlGuideLoginPic) as ImageView).imageResource = R.mipmap.dl_guide_login_en
            }
            (findCachedView(R.id.dlGuideLoginClose) as ImageView)
                .setOnClickListener {
                // The flag is written before dismissDialog runs, so it is stored even if dismissal
                // falls back to hiding.
                Prefs.putString("isfirstopenlogin", "1")
                dismissDialog() }
        }

        // Looks up a child view by id once and caches it.
        fun findCachedView(key: Int): View? {
            if (null == viewCache) viewCache = HashMap()
            // A null lookup is also cached as null, and the id is searched again on the next call.
            var view = viewCache!![key]
            if (view == null) {
                view = findViewById(key)
                viewCache!![key] = view
            }
            return view
        }
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
        // Returning true swallows back key-down, so the hint stays until the close icon is tapped.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return false
    }

    fun showDialog() {
        try {
            // On failure, the dialog falls back to hide, then to setCancelable(true), swallowing
            // each exception.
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
            // Uses the same hide-then-cancelable fallback as showDialog, with no error passed to
            // the caller.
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
