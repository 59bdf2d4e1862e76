/*
 * A row that shows a time header over a grid of photos taken from a PhotoMate group, with the grid
 * filled by AlbumAdapter.
 */
package com.misavan.hapseemate.ui.function.main

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.adapter.old.AlbumAdapter
import com.misavan.hapseemate.ui.other.BaseAC
import com.misavan.own.md.mate.PhotoMate
import kotlinx.android.synthetic.main.md_save_photo.view.*

class SavePhotoView(context: Context) : FrameLayout(context) {

    init {
        LayoutInflater.from(context).inflate(R.layout.md_save_photo, this)
    }

    fun bind(mate: PhotoMate, position: Int, ac: BaseAC) {

        // A null or empty group leaves the header and grid showing whatever they held before.
        if (mate.mates != null && mate.mates.size > 0) {
            mdSavePhotoTime.text = mate.time
            mdSavePhotoGrid.adapter = AlbumAdapter(ac, mate.mates, position)
        }
    }
}
