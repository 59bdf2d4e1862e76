/*
 * Shows a full-screen, non-cancelable result panel whose picture, title and text are chosen by an
 * integer mode. Creating the object builds the dialog, makes its window transparent and edge to
 * edge, and shows it at once, so callers only construct it. The inner view fills its widgets for
 * modes 1, 2 and 3, and its close icon dismisses. Any other mode keeps the layout's own content,
 * and its close icon posts Opera.SaveResult(1) on the activity's event bus before dismissing. The
 * back key always dismisses, but it posts that event only when mode is 0.
 */
package com.misavan.hapseemate.ui.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.Opera
import com.misavan.own.box.log.makeGone
import org.jetbrains.anko.dimen
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textResource

/**
 * mode is read by CloudDeleteView to pick the panel content and by onKey to decide whether to post
 * the save-result event.
 */
class CloudResultDialog constructor(ac: Activity, val mode: Int) : DialogInterface.OnKeyListener {
    val activity: Activity = ac
    private val dialog: AlertDialog

    init {
        val builder = AlertDialog.Builder(activity, R.style.ThemeOverlay_MaterialComponents_Dialog)
        // With the dialog non-cancelable, back and outside taps do not close it by themselves;
        // onKey receives the back key and closes it explicitly.
        builder.setOnKeyListener(this)
        builder.setCancelable(false)
        // The view is built before dialog is assigned, but its click handlers call dismissDialog
        // only on a later tap, after init has finished.
        builder.setView(CloudDeleteView(activity))
        dialog = builder.create()
        val window = dialog.window
        // If there is no window, the dialog keeps the theme's default background and size.
        if (window != null) {
            val decorView = window.decorView
            // A transparent background and zero padding let the inflated layout draw across the
            // whole screen.
            decorView.setBackgroundColor(Color.TRANSPARENT)
            decorView.setPadding(0, 0, 0, 0)
            val lp = window.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.MATCH_PARENT
            window.attributes = lp
        }
        // Showing from init means every constructed instance appears immediately.
        showDialog()
    }

    inner class CloudDeleteView(context: Context) : RelativeLayout(context) {
        /**
         * Created on first use in findCachedView, keyed by view id.
         */
        private var viewCache: HashMap<Int?, View?>? = null

        init {
            LayoutInflater.from(context).inflate(R.layout.dl_cloud_result, this)
            when (mode) {
                // Mode 1 swaps in the close icon, picture, title and hint for the download case.
                1 -> {
                    (findCachedView(R.id.dlCloudResultClose) as ImageView).imageResource = R.mipmap.dl_cloud_close_no
                    (findCachedView(R.id.dlCloudResultPic) as ImageView).imageResource = R.mipmap.dl_cloud_notice_download_no
                    (findCachedView(R.id.dlCloudResultTitle) as TextView).textResource = R.string.dl_cloud_download_result_title_no
                    (findCachedView(R.id.dlCloudResultText) as TextView).textResource = R.string.dl_cloud_download_result_hint_no
                    (findCachedView(R.id.dlCloudResultClose) as ImageView)
                        .setOnClickListener { dismissDialog() }
                }
                // Mode 2 leaves the close icon's image as inflated, hides the hint text and adds
                // spacing under the title instead.
                2 -> {
                    (findCachedView(R.id.dlCloudResultPic) as ImageView).imageResource = R.mipmap.dl_cloud_notice_delete_yes
                    (findCachedView(R.id.dlCloudResultTitle) as TextView).textResource = R.string.dl_cloud_delete_result_title_yes
                    (findCachedView(R.id.dlCloudResultTitle) as TextView).layoutParams.let {
                        // The cast throws ClassCastException if the title's layout params are not
                        // MarginLayoutParams.
                        it as MarginLayoutParams
                    }.bottomMargin = context.dimen(R.dimen.base_x4)
                    makeGone(findCachedView(R.id.dlCloudResultText) as TextView)
                    (findCachedView(R.id.dlCloudResultClose) as ImageView)
                        .setOnClickListener { dismissDialog() }
                }
                // Mode 3 sets the delete-case icon, picture, title and hint.
                3 -> {
                    (findCachedView(R.id.dlCloudResultClose) as ImageView).imageResource = R.mipmap.dl_cloud_close_no
                    (findCachedView(R.id.dlCloudResultPic) as ImageView).imageResource = R.mipmap.dl_cloud_notice_delete_no
                    (findCachedView(R.id.dlCloudResultTitle) as TextView).textResource = R.string.dl_cloud_delete_result_title_no
                    (findCachedView(R.id.dlCloudResultText) as TextView).textResource = R.string.dl_cloud_delete_result_hint_no
                    (findCachedView(R.id.dlCloudResultClose) as ImageView)
                        .setOnClickListener { dismissDialog() }
                }
                else -> {
                    (findCachedView(R.id.dlCloudResultClose) as ImageView).setOnClickListener {
                        // The event is posted before dismissal, so subscribers receive it while
                        // the dialog is still showing.
                        EventBusHolder.getBus(activity).post(Opera.SaveResult(1))
                        dismissDialog()
                    }
                }
            }
        }

        // Looks up a child view by id once and caches it.
        fun findCachedView(key: Int): View? {
            if (null == viewCache) viewCache = HashMap()
            // A null result from findViewById is also stored, so later calls find null and look
            // the id up again.
            var view = viewCache!![key]
            if (view == null) {
                view = findViewById(key)
                viewCache!![key] = view
            }
            return view
        }
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
        // Only the key-down of back is handled; the key-up and all other keys return false and
        // pass on.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Unlike the close icon, which posts in every mode other than 1 to 3, the back key
            // posts only for mode 0.
            if (mode == 0) {
                EventBusHolder.getBus(activity).post(Opera.SaveResult(1))
            }
            dismissDialog()
            // Returning true consumes the back key so nothing else handles it.
            return true
        }
        return false
    }

    fun showDialog() {
        try {
            // If show throws, the dialog is hidden; if hiding also fails, it is made cancelable.
            // Nothing is reported to the caller.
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
            // Uses the same fallback as showDialog: hide on failure, then cancelable, with every
            // exception swallowed.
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
