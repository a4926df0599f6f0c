/*
 * Why a main-frame page load failed, as the view client records it.
 */
package com.talvedor.lushu.android.features.webview

enum class ExternalWebFailureReason { Offline, Timeout, Load }
