/*
 * Asks for the key of the Wi-Fi network named by ssid and returns the entered text through the
 * back Handler. The constructor builds the AlertDialog around WifiView, removes its title and
 * background, and shows it immediately. WifiView prefills the input from the stored Wifi record
 * for that ssid when one exists. Confirming sends a message with what = 0 and the trimmed input as
 * obj, while cancelling only dismisses. onKey swallows back presses, so the two buttons are the
 * only way to close it.
 */
package com.misavan.hapseemate.ui.dialog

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
import com.misavan.hapseemate.R
import com.misavan.own.box.StrUtils
import com.misavan.own.md.db.Wifi
import kotlinx.android.synthetic.main.dl_wifi.view.*
import org.jetbrains.anko.backgroundColor

class WifiDialog(val ac: AppCompatActivity, val ssid:String, val back: Handler) :DialogInterface.OnKeyListener{
    private val dialog: AlertDialog

    init {
        val builder = AlertDialog.Builder(ac,R.style.ThemeOverlay_MaterialComponents_Dialog)
        builder.setOnKeyListener(this)
        builder.setCancelable(false)
        builder.setView(WifiView())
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

    inner class WifiView : RelativeLayout(ac) {
        init {
            LayoutInflater.from(ac).inflate(R.layout.dl_wifi,this)
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT)
            backgroundColor = 0

            // The title is the localized prompt, then a line break, then the network name, so the
            // ssid appears on its own line.
            tv_title.text = ac.getString(R.string.wifi_setting_connet_wifi)+"\n"+ssid;


            // Prefill the key saved for this network, if any
            val dbWifi = Wifi.onListTarget(ssid)
            // When no record matches, the field is explicitly cleared rather than left with the
            // layout's text.
            if (dbWifi==null){
                et_input_mesg.setText("");
            }else{
                et_input_mesg.setText(dbWifi.key);
                StrUtils.moveCursorToEnd(et_input_mesg);
            }


            tv_right.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    // obj carries the result of trim() on the Editable, which is a CharSequence,
                    // not a String. For example, typing "  abc " delivers "abc" with what = 0.
                    back.sendMessage(back.obtainMessage(0, if (et_input_mesg == null) "" else et_input_mesg.text.trim()))
                    dismissDialog()
                }
            })

            tv_left.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    // Cancel sends no message at all, so the handler receives nothing when the
                    // user backs out.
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
     * Same fallback as showDialog: hide is tried if dismiss throws, then the dialog is marked
     * cancelable if hide fails too.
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
