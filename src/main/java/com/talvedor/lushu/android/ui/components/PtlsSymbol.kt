/*
 * Declares a fixed set of symbol names as enum constants for selection.
 */
package com.talvedor.lushu.android.ui.components

enum class PtlsSymbol {
    Gear, Doc, Book, CalClock, Tray, Ticket, Bed, Shield, Ring, PhoneBubble, EnvOpen, Plane, Code, PersonX, Exit,
}
