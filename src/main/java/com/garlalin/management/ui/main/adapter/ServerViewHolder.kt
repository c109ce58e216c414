/*
 * Binds one server row: shows the name and, on tap, passes the name and URL to the callback it was
 * built with.
 */
package com.garlalin.management.ui.main.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garlalin.management.databinding.ItemServerUrlBinding

class ServerViewHolder(
    itemView: View,
    private val onServerPick: (name: String, url: String) -> Unit
) : RecyclerView.ViewHolder(itemView) {
    private val binding = ItemServerUrlBinding.bind(this.itemView)

    fun bind(server: Pair<String, String>) {
        binding.vTvServerName.text = server.first
        // Reset on every bind, so a recycled row reports its current pair.
        binding.root.setOnClickListener {
            onServerPick(server.first, server.second)
        }
    }
}
