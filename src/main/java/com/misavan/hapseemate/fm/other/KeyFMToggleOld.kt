/*
 * Click listener that switches the fmKeyOld field between shown and masked password input. It
 * swaps the fmKeyOldEye icon to match, then calls moveCursorToEnd on the field.
 */
package com.misavan.hapseemate.fm.other

import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import com.misavan.hapseemate.R
import com.misavan.own.box.moveCursorToEnd

import org.jetbrains.anko.imageResource

internal class KeyFMToggleOld(private val rootView: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The test is exact equality, so any other input type takes the reveal branch. That
        // includes the masked value TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_PASSWORD set below.
        if (rootView.findViewById<EditText>(R.id.fmKeyOld).inputType != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            rootView.findViewById<ImageView>(R.id.fmKeyOldEye).imageResource = R.mipmap.default_visible
            rootView.findViewById<EditText>(R.id.fmKeyOld).inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        } else {
            rootView.findViewById<ImageView>(R.id.fmKeyOldEye).imageResource = R.mipmap.default_gone
            rootView.findViewById<EditText>(R.id.fmKeyOld).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        rootView.findViewById<EditText>(R.id.fmKeyOld).moveCursorToEnd()
    }
}
