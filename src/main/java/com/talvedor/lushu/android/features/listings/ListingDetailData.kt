/*
 * Immutable bundle of listing detail values; as a data class it gets value equality and copy(),
 * and callers may leave out the last three parameters.
 */
package com.talvedor.lushu.android.features.listings

/**
 * Nullable counts and URLs keep a missing value distinct from zero or an empty string.
 */
data class ListingDetailData(
    val title: String,
    val subtitle: String,
    val coverURL: String?,
    val detailImageURLs: List<String>,
    val fallbackDetailImageURL: String?,
    val usesDetailImageSlices: Boolean,
    val facts: List<Pair<String, String>>,
    val startDate: String,
    val endDate: String,
    val applicantCount: Int?,
    val capacity: Int?,
    val tags: List<String>,
    val notes: String?,
    val benefitPurchaseLabel: String = "查看购买方式",
    val benefitPurchaseHint: String? = null,
    val productOptions: BenefitProductOptions? = null
)
