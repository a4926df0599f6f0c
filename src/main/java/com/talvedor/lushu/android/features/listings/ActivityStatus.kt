/*
 * Lists three activity phases, each carrying its Chinese display label.
 */
package com.talvedor.lushu.android.features.listings

enum class ActivityStatus(val label: String) { Recruiting("招募中"), Ongoing("进行中"), Finished("已结束") }
