/*
 * Collects a flow of strings and shows each emitted message as a short Android toast, using the
 * stored context.
 */
package com.talvedor.lushu.android.features.home

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

internal class HomeToastCollector(private val context: Context) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Toast.makeText(context, value, Toast.LENGTH_SHORT).show()
    }
}
