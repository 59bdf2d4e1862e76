/*
 * Kotlin shortcuts that forward to ActivityChecker.isKeyValid and StrUtils.moveCursorToEnd.
 */
package com.misavan.own.box

import android.widget.EditText

/** Letters and digits only, the rule every key follows (ActivityChecker.isKeyValid). */
fun String.isLetterNumber(): Boolean = ActivityChecker.isKeyValid(this)

fun EditText.moveCursorToEnd() = StrUtils.moveCursorToEnd(this)
