/*
 * Holds one viewport's bounds, of any non-null type.
 */
package com.talvedor.lushu.android.features.home.map

class SettledViewport<T : Any>(val bounds: T)
