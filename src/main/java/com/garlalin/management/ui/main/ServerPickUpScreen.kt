package com.garlalin.management.ui.main

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlalin.management.ui.main.adapter.ServerAdapter

/**
 * A new adapter is built over the current servers on every call. Taps reach onServerPickUp with
 * the row index and the server.
 */
internal fun MainActivity.showServerPickUpScreen1() = with(binding.vRvServers) {
    adapter = ServerAdapter(
        servers,
        { index, server -> onServerPickUp(index, server) }
    )
    layoutManager = LinearLayoutManager(
        context,
        RecyclerView.VERTICAL,
        false
    )
}

/**
 * Same setup as showServerPickUpScreen1.
 */
internal fun MainActivity.showServerPickUpScreen2() = with(binding.vRvServers) {
    adapter = ServerAdapter(
        servers,
        { index, server -> onServerPickUp(index, server) }
    )
    layoutManager = LinearLayoutManager(
        context,
        RecyclerView.VERTICAL,
        false
    )
}
