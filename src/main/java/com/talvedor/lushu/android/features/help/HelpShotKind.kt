/*
 * Declares three plain enum constants with no fields or behaviour.
 */
package com.talvedor.lushu.android.features.help

enum class HelpShotKind {
    DaySwitch,
    PoiList,
    NavGo
}
