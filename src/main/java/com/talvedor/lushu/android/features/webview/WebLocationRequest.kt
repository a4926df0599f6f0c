package com.talvedor.lushu.android.features.webview

/** A browser-origin geolocation request. The id keeps a stale request from being resolved after the page is replaced. */
data class WebLocationRequest(val id: Long, val origin: String)
