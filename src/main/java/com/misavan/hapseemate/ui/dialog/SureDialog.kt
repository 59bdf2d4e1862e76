/*
 * Shows a non-cancelable confirm dialog whose title, message and two buttons are configured by
 * resource ids passed to the constructor. The constructor inflates a SureView, builds the
 * AlertDialog around it and shows it immediately. Each button posts its optional event object
 * through EventBusHolder for the activity. The yes button also calls clickListener, and both
 * buttons then close the dialog via dismiss.
 */
package com.misavan.hapseemate.ui.dialog

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.box.log.makeGone

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textResource

/**
 * For each resource argument, 0 keeps the layout's own text, -1 calls makeGone on that view, and
 * any other value is used as a string resource id.
 */
class SureDialog(private val activity: Activity,
                 val titleRes: Int = 0,
                 val textRes: Int = 0,
                 val yesRes: Int = 0,
                 val noRes: Int = 0,
                 val yesEvent: Any? = null,
                 val noEvent: Any? = null,
                 val clickListener: View.OnClickListener? = null) : DialogInterface.OnKeyListener {

    companion object

    private val dialog: AlertDialog

    init {
        val builder = AlertDialog.Builder(activity, R.style.ThemeOverlay_MaterialComponents_Dialog)
        // Back is consumed by onKey and cancel is off, so only the buttons close the dialog.
        builder.setOnKeyListener(this)
        builder.setCancelable(false)
        builder.setView(SureView(activity))
        dialog = builder.create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        show()
    }


    /**
     * Returns true for the Back key's down event, which swallows the press.
     */
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        return event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK
    }

    inner class SureView(ac: Activity) : FrameLayout(ac) {
        init {
            LayoutInflater.from(context).inflate(R.layout.dl_sure, this)
            layoutParams = LayoutParams(-2, -2)
            backgroundColor = Color.TRANSPARENT
            // For example, titleRes = -1 with a string id in textRes hides the title and sets the
            // message, while yes and no left at 0 keep their layout labels.
            when (titleRes) {
                0 -> {

                }
                -1 -> findViewById<TextView>(R.id.dlSureTitle).makeGone()
                else -> findViewById<TextView>(R.id.dlSureTitle).textResource = titleRes

            }
            when (textRes) {
                0 -> {

                }
                -1 -> findViewById<TextView>(R.id.dlSureText).makeGone()
                else -> findViewById<TextView>(R.id.dlSureText).textResource = textRes

            }
            when (yesRes) {
                // A yes value of 0 keeps the layout label but still attaches the click handler;
                // with -1 the button is hidden and gets no handler.
                0 -> {
                    findViewById<TextView>(R.id.dlSureYes).setOnClickListener {
                        // The event is posted only when it is non-null. clickListener then
                        // receives this SureView, and dismiss runs last.
                        yesEvent?.let {
                            EventBusHolder.of(ac).post(yesEvent)
                        }

                        clickListener?.onClick(this)

                        dismiss()
                    }

                }
                -1 -> findViewById<TextView>(R.id.dlSureYes).makeGone()
                else -> {
                    findViewById<TextView>(R.id.dlSureYes).textResource = yesRes
                    findViewById<TextView>(R.id.dlSureYes).setOnClickListener {
                        yesEvent?.let {
                            EventBusHolder.of(ac).post(yesEvent)
                        }

                        clickListener?.onClick(this)
                        dismiss()
                    }
                }

            }
            when (noRes) {
                0 -> {
                    // The no button posts noEvent when one is given but never calls clickListener.
                    findViewById<TextView>(R.id.dlSureNo).setOnClickListener {
                        noEvent?.let {
                            EventBusHolder.of(ac).post(noEvent)
                        }

                        dismiss()
                    }

                }
                -1 -> findViewById<TextView>(R.id.dlSureNo).makeGone()
                else -> {
                    findViewById<TextView>(R.id.dlSureNo).textResource = noRes
                    findViewById<TextView>(R.id.dlSureNo).setOnClickListener {
                        noEvent?.let {
                            EventBusHolder.of(ac).post(noEvent)
                        }
                        dismiss()
                    }
                }

            }
        }
    }

    /**
     * Falls back to hide, and then to setCancelable(true), if showing throws.
     */
    fun show() {
        try {
            dialog.show()
        } catch (e: Exception) {
            try {
                dialog.hide()
            } catch (e: Exception) {
                dialog.setCancelable(true)
            }
        }
    }

    /**
     * Mirrors the fallback in show: it hides the dialog if dismiss throws, then makes it
     * cancelable if hiding throws too.
     */
    fun dismiss() {
        try {
            dialog.dismiss()
        } catch (e: Exception) {
            try {
                dialog.hide()
            } catch (e: Exception) {
                dialog.setCancelable(true)
            }
        }


    }
}
