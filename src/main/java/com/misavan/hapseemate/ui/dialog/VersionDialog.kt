/*
 * Shows a non-cancelable update prompt and reports the user's choice back as Handler messages. The
 * constructor builds the AlertDialog around VersionView, removes its title bar and window
 * background, and displays it at once through showDialog. VersionView puts the same text into both
 * text views, picks the header image by isChina and wires the two buttons. Each button sends its
 * message code to handle and then dismisses, and onKey swallows back presses so the buttons are
 * the only exit.
 */
package com.misavan.hapseemate.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.misavan.hapseemate.R
import com.misavan.own.box.StrUtils
import kotlinx.android.synthetic.main.dl_version.view.*
import org.jetbrains.anko.backgroundColor

/**
 * single and noSingle are the Message.what codes for accepting and declining. noText replaces the
 * label in dlVersionNoText only when StrUtils.isBlank reports it as not blank.
 */
class VersionDialog(ac: AppCompatActivity,val text:String,val noText:String?,
                    val isChina:Boolean,
                    val handle: Handler,val single:Int,val noSingle:Int) :DialogInterface.OnKeyListener{
    private val activity = ac
    private val dialog: AlertDialog

    init {
        val builder = AlertDialog.Builder(ac,R.style.ThemeOverlay_MaterialComponents_Dialog)
        builder.setOnKeyListener(this)
        builder.setCancelable(false)
        builder.setView(VersionView(ac))
        dialog = builder.create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)

        showDialog()

    }




    // Consume the back key so the dialog can only be closed through its buttons
    override fun onKey(dialogInterface: DialogInterface, keyCode: Int, keyEvent: KeyEvent): Boolean {
        if (keyEvent.action == KeyEvent.ACTION_DOWN) {
            when (keyEvent.keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    return true
                }
            }
        }
        return false
    }

    inner class VersionView(context: Context) :RelativeLayout(context) {
        init {
            LayoutInflater.from(context).inflate(R.layout.dl_version,this)
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT)
            backgroundColor = 0

            // Both views receive identical text, so any change to the message has to keep them in
            // step.
            dlVersionTextGone.text = text
            dlVersionText.text = text

            if (!StrUtils.isBlank(noText)){
                dlVersionNoText.text = noText
            }
            // The header image is chosen by region: isChina loads dl_version_top, and anything
            // else loads dl_version_top_en.
            if (isChina) {
                Glide.with(this).load(R.mipmap.dl_version_top).into(dlVersionTop)
            }else {
                Glide.with(this).load(R.mipmap.dl_version_top_en).into(dlVersionTop)
            }
            dlVersionYes.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    // obtainMessage(single) gives a Message with what = single and no payload. It
                    // is only queued here, so the handler runs it after the click returns.
                    handle.sendMessage(handle.obtainMessage(single))
                    dismissDialog()
                }
            })
            dlVersionNo.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    // A message code of 0 means nothing is sent when declining
                    if (noSingle!=0) {
                        handle.sendMessage(handle.obtainMessage(noSingle))
                    }
                    dismissDialog()
                }
            })
        }
    }

    // Falls back to hiding, and finally to making the dialog cancelable, if showing fails
    fun showDialog(){
        try {
            dialog.show()
        }catch (ex:Exception){
            try {
                dialog.hide()
            }catch (ex:Exception){
                dialog.setCancelable(true)
            }
        }
    }

    /**
     * If dismiss throws, hide is tried, and if that also fails the dialog is only marked
     * cancelable.
     */
    fun dismissDialog() {
        try {
            dialog.dismiss()
        }catch (ex:Exception){
            try {
                dialog.hide()
            }catch (ex:Exception){
                dialog.setCancelable(true)
            }
        }
    }

}
