/*
 * Shows each name of a name-to-URL map as a row, ordered once at construction; a row tap hands the
 * name and its URL to the callback through the view holder.
 */
package com.garlalin.management.ui.main.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garlalin.management.R

class ServerAdapter(
    private val serversHashmap: HashMap<String, String>,
    private val onServerPickUp: (name: String, url: String) -> Unit
) : RecyclerView.Adapter<ServerViewHolder>() {
    /**
     * When both names contain "demo", the text after the fourth character is compared as a number,
     * so "demo2" sorts before "demo10"; a suffix that is not a number sorts first.
     */
    private val serversNames = serversHashmap.keys.toMutableList().sortedWith { a, b ->
        if (a.contains("demo") && b.contains("demo")) {
            val numA = a.substring(4, a.length).toIntOrNull()
            val numB = b.substring(4, b.length).toIntOrNull()

            when {
                numA == null && numB == null -> a.compareTo(b)
                numA == null -> -1
                numB == null -> 1
                else -> numA.compareTo(numB)
            }
        } else {
            // Any pair where at least one name lacks "demo" uses plain string order.
            a.compareTo(b)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServerViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_server_url, parent, false)
        return ServerViewHolder(view, onServerPickUp)
    }

    override fun onBindViewHolder(holder: ServerViewHolder, position: Int) {
        val serverName = serversNames[position]
        val serverUrl: String = serversHashmap[serverName] ?: ""
        holder.bind(Pair(serverName, serverUrl))
    }

    override fun getItemCount(): Int = serversNames.size
}
