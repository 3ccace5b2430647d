/*
 * Shows each preset's name as a clickable row and reports taps by row position. The adapter reads
 * and mutates the same Presets object it was given, so updateList changes the caller's list in
 * place.
 */
package com.zendania.targetscope

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class PresetsAdapter(private val presets: Presets, private val callback : (Int) -> Unit) : RecyclerView.Adapter<PresetsAdapter.PresetsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PresetsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.preset_item, parent, false)
        return PresetsViewHolder(view)
    }

    override fun onBindViewHolder(holder: PresetsViewHolder, position: Int) {

        holder.goto.text = presets.list[position].name

        // Reports the position captured when the row was bound, not the preset's own index field.
        holder.goto.setOnClickListener { callback(position) }

    }

    override fun getItemCount(): Int { return presets.list.size }

    fun updateList(list : Presets){
        // If the argument wraps this same list, clearing it first empties both, leaving the
        // adapter empty.
        presets.list.clear()
        presets.list.addAll(list.list)

        notifyDataSetChanged()
    }

    inner class PresetsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val goto : TextView = itemView.findViewById(R.id.preset)
    }

}
