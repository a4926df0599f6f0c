/*
 * Holds signup form entries as strings plus a consent flag; the defaults make a new draft blank.
 */
package com.talvedor.lushu.android.features.listings

data class ConfiguredSignupDraft(
    val name: String = "",
    val phone: String = "",
    val plate: String = "",
    val vehicle: String = "",
    val remark: String = "",
    val quantities: Map<String, String> = emptyMap(),
    val identity: String = "",
    val consent: Boolean = false,
    val emergencyName: String = "",
    val emergencyPhone: String = "",
) {
    /**
     * Fixed text keeps the entered personal values out of logs and string conversions.
     */
    override fun toString(): String = "ConfiguredSignupDraft(redacted)"
}
