/*
 * Shows each preset's name in a list and reports taps to the callback with the row index. The flag
 * is true when the name is tapped and false when the position view is tapped. updateList replaces
 * the contents of the held Presets in place and then redraws every row.
 */
package com.zendania.targetscope

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class EditPresetsAdapter(private val presets: Presets, private val callback: (Int, Boolean) -> Unit) : RecyclerView.Adapter<EditPresetsAdapter.PresetsViewHolder>() {
    inner class PresetsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val set = itemView.findViewById<TextView>(R.id.position)
        val name = itemView.findViewById<TextView>(R.id.name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PresetsViewHolder {
        return PresetsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.edit_preset_item, parent, false))
    }

    override fun getItemCount(): Int {
        return presets.list.size
    }

    override fun onBindViewHolder(holder: PresetsViewHolder, position: Int) {
        holder.name.text = presets.list[position].name
        // position is captured when the row is bound, so the callback gets the index the row had
        // when it was last bound.
        holder.set.setOnClickListener{
            callback(position, false)
        }
        holder.name.setOnClickListener {
            callback(position, true)
        }
    }

    fun updateList(list: Presets) {
        presets.list.clear()
        presets.list.addAll(list.list)
        notifyDataSetChanged()
    }
}
