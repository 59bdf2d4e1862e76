/*
 * Click listener that empties the fmKeyOld EditText under the given root view on every click.
 */
package com.misavan.hapseemate.fm.other

import android.view.View
import android.widget.EditText

import com.misavan.hapseemate.R

internal class KeyFMClearOld(private val rootView: View) : View.OnClickListener {
    override fun onClick(v: View?) = rootView.findViewById<EditText>(R.id.fmKeyOld).setText("")
}
