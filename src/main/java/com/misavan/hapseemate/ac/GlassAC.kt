/*
 * Transparent-status activity that finishes during onCreate, so it shows only for a moment. While
 * alive it consumes Back key-down events and passes all other key events on.
 */
package com.misavan.hapseemate.ac

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import com.misavan.own.box.log.noOp

class GlassAC : Activity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        "Glass一次性百度推送使用透明页面".noOp
        finish()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the ACTION_DOWN of Back is consumed. Its ACTION_UP and every other key still reach
        // super.
        return if(event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK){
            true
        }else {
            super.dispatchKeyEvent(event)
        }
    }

}
