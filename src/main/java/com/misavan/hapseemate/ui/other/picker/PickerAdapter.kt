/*
 * Supplies the index range that a WheelPicker reads once when the adapter is set, the text of each
 * row while drawing and on changes, and the index of a given text for scrollToValue.
 */
package com.misavan.hapseemate.ui.other.picker

/** Values of a WheelPicker by position, from getMinIndex() to getMaxIndex(). */
interface PickerAdapter {
    fun getMaxIndex(): Int

    fun getMinIndex(): Int

    fun getValue(position: Int): String

    fun getPosition(vale: String): Int

    fun getLastValue(): String
}
