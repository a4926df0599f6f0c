package com.talvedor.lushu.android.features.privacy

/** One titled item of privacy disclosure text. */
internal data class PrivacyDisclosure(val title: String, val detail: String)
