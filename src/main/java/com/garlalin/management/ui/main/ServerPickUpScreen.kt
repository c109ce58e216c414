package com.garlalin.management.ui.main

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlalin.management.ui.main.adapter.ServerAdapter

/**
 * A new adapter is built over the current servers on every call. Taps reach onServerPickUp with
 * the server's name and URL.
 */
internal fun MainActivity.showProdServerList() = with(binding.vRvServers) {
    adapter = ServerAdapter(
        servers,
        { name, url -> onServerPickUp(name, url) }
    )
    layoutManager = LinearLayoutManager(
        context,
        RecyclerView.VERTICAL,
        false
    )
}

/**
 * Same setup as showProdServerList.
 */
internal fun MainActivity.showDemoServerList() = with(binding.vRvServers) {
    adapter = ServerAdapter(
        servers,
        { name, url -> onServerPickUp(name, url) }
    )
    layoutManager = LinearLayoutManager(
        context,
        RecyclerView.VERTICAL,
        false
    )
}
