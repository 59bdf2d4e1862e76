/*
 * Base RecyclerView adapter that carries a selected row index, starting at -1.
 */
package com.misavan.hapseemate.ui.other

abstract class SelectableAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    @JvmField
    var selectedPosition = -1

}
