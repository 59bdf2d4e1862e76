/*
 * Lists Light entries as LightView rows, giving the last row its own background drawable and every
 * other row a white background. Taps on a row or on its delete button are posted to the activity's
 * event bus as Opera.LightView, carrying the row position and whether delete was tapped.
 */
package com.misavan.hapseemate.ui.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.function.config.LightView
import com.misavan.hapseemate.ui.other.BaseAC
import com.misavan.hapseemate.ui.other.SelectableAdapter
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.Opera
import com.misavan.own.md.mate.Light
import org.jetbrains.anko.backgroundResource
import java.util.ArrayList

class LightAdapter(private val activity: BaseAC, private val lights: ArrayList<Light>) : SelectableAdapter() {

    override fun getItemCount(): Int = lights.size

    /**
     * The last position gets type 1, so it is built as a LastLightHolder. With three lights,
     * positions 0 and 1 are type 0 and position 2 is type 1. A single light is its own last row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == lights.size - 1) {
            1
        } else {
            0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> LastLightHolder(LightView(activity))
            else -> LightHolder(LightView(activity))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val light = lights[position]
        (holder.itemView as LightView).bindLight(activity, light)
    }

    open inner class LightHolder(itemView: LightView) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        init {
            // 修改item的背景色
            itemView.backgroundResource = R.color.white
            itemView.findCachedView(R.id.mdLightDelete).setOnClickListener(this)
            itemView.setOnClickListener(this)
        }

        /**
         * One listener serves both the row and its delete button, and the view id sets the flag.
         * layoutPosition is read at click time, so it reflects the row's current place in the
         * list.
         */
        override fun onClick(v: View) {
            when (v.id) {
                R.id.mdLightDelete ->
                    EventBusHolder.bus(activity).post(Opera.LightView(layoutPosition, true))
                else ->
                    EventBusHolder.bus(activity).post(Opera.LightView(layoutPosition, false))

            }
        }

    }

    inner class LastLightHolder(itemView: LightView) : LightHolder(itemView) {

        init {
            // This init runs after the LightHolder init, so this drawable replaces the white
            // background set there.
            itemView.backgroundResource = R.drawable.shape_default_bottom
        }

    }

}
