/*
 * Builds and immediately shows a non-cancelable confirmation dialog whose title, body and two
 * buttons are set up from integer codes passed to the constructor. The init block creates the
 * AlertDialog with SureView as its content, strips the title bar and window background, then calls
 * showDialog, so creating an instance is what displays it. SureView wires each button to post an
 * optional event on the EventBusHolder bus for the activity and then close through dismissDialog.
 * Back presses are swallowed by onKey, so the buttons are the only way out.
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
import androidx.appcompat.app.AlertDialog
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.box.log.ViewUtils
import kotlinx.android.synthetic.main.dl_sure.view.*
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource

/**
 * title, text, yes and no each take a string resource id or one of the codes -1 and 0. textString
 * is read only when text is -1, and a null yesEvent or noEvent means that button posts nothing.
 */
class SureRedDialog(ac:Activity,val title:Int,val text:Int,val textString:String?,
                           val yes:Int,val no:Int,val yesEvent:Any?,val noEvent:Any?,
                           val clickListener:View.OnClickListener?) :DialogInterface.OnKeyListener{
    private val activity = ac
    private val dialog:AlertDialog
    init {
        val builder = AlertDialog.Builder(ac,R.style.ThemeOverlay_MaterialComponents_Dialog)
        // Routing keys to onKey, together with setCancelable(false), keeps the dialog open until a
        // button closes it.
        builder.setOnKeyListener(this)
        builder.setCancelable(false)
        builder.setView(SureView(ac))
        dialog = builder.create()
        // This call has to come before the dialog is shown, which is why it sits between create
        // and showDialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // With a transparent decor, only the inflated layout's own background is visible.
        dialog.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        // Showing from the constructor means building the object is enough to display the dialog.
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


    inner class SureView(ac: Activity) : FrameLayout(ac) {
        init {
            LayoutInflater.from(ac).inflate(R.layout.dl_sure,this)
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
            // A value of 0 is fully transparent, so the layout's drawn background shows through.
            backgroundColor = 0
            // -1 hides the view, 0 keeps the layout's default, anything else is a resource id
            when(title){
                -1-> ViewUtils.makeGone(dlSureTitle)
                0->{}
                else-> dlSureTitle.textResource = title
            }
            when(text){
                -1->{
                    // For example, text = -1 with textString = null hides the body, while text =
                    // -1 with textString = "Done" shows that literal string.
                    if (textString==null){
                        ViewUtils.makeGone(dlSureText)
                    }else{
                        dlSureText.text = textString
                    }
                }
                0->{}
                else-> dlSureText.textResource = text
            }
            when(yes){
                -1-> ViewUtils.makeGone(dlSureYes)
                // Code 0 keeps the label from the layout but still colors it red and attaches the
                // same handler as the else branch.
                0->{
                    dlSureYes.textColorResource = R.color.red
                    dlSureYes.setOnClickListener(object:View.OnClickListener{
                        override fun onClick(v: View?) {
                            if (yesEvent!=null){
                                // The event object is posted as it is onto the bus for this
                                // activity, before the optional listener runs.
                                EventBusHolder.bus(ac).post(yesEvent)
                            }
                            // The listener receives the SureView itself, not the pressed button,
                            // and only the yes button ever calls it.
                            clickListener?.onClick(this@SureView)
                            // Dismissal comes last, so the event and the listener call both happen
                            // before the dialog closes.
                            dismissDialog()
                        }
                    })
                }
                else->{
                    dlSureYes.textColorResource = R.color.red
                    dlSureYes.textResource = yes
                    dlSureYes.setOnClickListener(object:View.OnClickListener{
                        override fun onClick(v: View?) {
                            if (yesEvent!=null){
                                EventBusHolder.bus(ac).post(yesEvent)
                            }
                            clickListener?.onClick(this@SureView)
                            dismissDialog()
                        }
                    })
                }
            }
                when(no){
                    -1-> ViewUtils.makeGone(dlSureNo)
                    // Unlike yes, the no button keeps its color from the layout and only posts
                    // noEvent before dismissing.
                    0->{
                        dlSureNo.setOnClickListener(object:View.OnClickListener{
                            override fun onClick(v: View?) {
                                if (noEvent!=null){
                                    EventBusHolder.bus(ac).post(noEvent)
                                }
                                dismissDialog()
                            }
                        })
                    }
                    else->{
                        dlSureNo.textResource = no
                        dlSureNo.setOnClickListener(object:View.OnClickListener{
                            override fun onClick(v: View?) {
                                if (noEvent!=null){
                                    EventBusHolder.bus(ac).post(noEvent)
                                }
                                dismissDialog()
                            }
                        })
                    }
                }
        }
    }

    companion object {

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
     * Uses the same fallback chain as showDialog: if dismiss throws, hide is tried, and if that
     * also throws the dialog is only marked cancelable.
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
