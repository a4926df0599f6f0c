package com.talvedor.lushu.android.features.home

/** One road-condition notice in the home ticker; a blank id opens no detail. */
data class HomeRoadNotice(
    val id: String,
    val title: String,
)
