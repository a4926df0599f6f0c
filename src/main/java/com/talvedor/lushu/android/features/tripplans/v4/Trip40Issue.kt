/*
 * Describes a per-day plan issue that can build its own dismissal key.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40Issue(
    val day: Int,
    val type: String,
    val level: String,
    val text: String,
    val stopId: String? = null,
    val inputKey: String? = null
) {
    /**
     * day indexes plan.days directly, so for a day with id d1, type gap and inputKey k, the key is
     * d1:gap:k, or d1:gap when inputKey is null.
     */
    fun dismissKey(plan: Trip40Plan) = "${plan.days[day].id}:$type${inputKey?.let { ":$it" }.orEmpty()}"
}
