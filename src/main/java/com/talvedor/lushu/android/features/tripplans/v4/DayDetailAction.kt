package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.MutableState

/** 把 [d] 设为当前的 Day 详情。 */
internal fun dayDetailAction(
    detail: MutableState<Trip40Day?>,
    d: Trip40Day,
): (() -> Unit) = { detail.value = d }
