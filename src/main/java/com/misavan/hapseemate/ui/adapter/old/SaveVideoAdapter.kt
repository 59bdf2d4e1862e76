/*
 * Shows each VideoMate in the given Vector as a SaveVideoView row of a RecyclerView. The count
 * tracks the Vector's current size. Each row is created from the activity and bound with its item,
 * its position and the activity.
 */
package com.misavan.hapseemate.ui.adapter.old

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.misavan.hapseemate.ui.function.main.SaveVideoView
import com.misavan.hapseemate.ui.other.BaseAC
import com.misavan.hapseemate.ui.other.SelectableAdapter
import com.misavan.own.md.mate.VideoMate

import java.util.Vector

class SaveVideoAdapter(private val ac: BaseAC,
                       private var mates: Vector<VideoMate>) : SelectableAdapter()
{
	override fun getItemCount() = mates.size
	
	override fun onCreateViewHolder(
			parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
	{
		return SaveVideoViewHolder(SaveVideoView(ac))
	}
	
	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
	{
		// Null entries are skipped, so bind is never called with a null mate.
		if (mates[position] != null)
		{
			val mate = mates[position]
			val view = holder.itemView as SaveVideoView
			// The view receives the adapter position along with the mate.
			view.bind(mate, position, ac)
		}
	}
	
	inner class SaveVideoViewHolder(view: SaveVideoView)
		: RecyclerView.ViewHolder(view)
}
