package com.talvedor.lushu.android.features.home

/**
 * These are the kinds the home feed can dispatch a click to.
 */
internal enum class HomeRecommendKind { Route, Activity, Benefit }
