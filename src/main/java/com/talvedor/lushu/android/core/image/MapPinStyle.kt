/*
 * V2 means separate light and dark pins; V1 means one legacy pin.
 */
package com.talvedor.lushu.android.core.image

enum class MapPinStyle { V2, V1 }
