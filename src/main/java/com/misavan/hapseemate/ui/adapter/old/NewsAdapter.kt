/*
 * Feeds a RecyclerView with one NewsView row per EventBaseBean in the given Vector. The activity
 * is used both to build each row view and to bind it. The row count follows the Vector's size at
 * each call, and rows are bound by their index in it.
 */
package com.misavan.hapseemate.ui.adapter.old

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.misavan.hapseemate.ui.function.main.NewsView
import com.misavan.hapseemate.ui.other.BaseAC
import com.misavan.hapseemate.ui.other.SelectableAdapter
import com.misavan.own.md.old.EventBaseBean

import java.util.Vector

class NewsAdapter(private val ac: BaseAC,
                  private var mates: Vector<EventBaseBean>)
	: SelectableAdapter()
{
	override fun getItemCount() = mates.size
	
	override fun onCreateViewHolder(
			parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
	{
		return NewsViewHolder(NewsView(ac))
	}
	
	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
	{
		// A null entry is passed over, so bind runs only for non-null beans.
		if (mates[position] != null)
		{
			val bean = mates[position]
			val view = holder.itemView as NewsView
			view.bind(bean, ac)
		}
	}
	
	inner class NewsViewHolder(view: NewsView)
		: RecyclerView.ViewHolder(view)
}
