/*
 * Hides the soft keyboard for a view through the input method service, either at once or each time
 * that view is clicked.
 */
package com.misavan.own.box

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.misavan.hapseemate.ui.other.BaseAC

object KeyboardHelper {
    val instance get() = this

     fun hideKeyboard(ac:BaseAC,view: View?) {
        // A null view does nothing, because its window token is needed.
        view?.let {
            val imm = ac.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken,0)
        }
    }

    fun setHideKeyboardOnClick(ac:BaseAC,v:View){
        v.setOnClickListener{
            hideKeyboard(ac,v)
        }
    }
}
