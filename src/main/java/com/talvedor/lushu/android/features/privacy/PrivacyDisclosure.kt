package com.talvedor.lushu.android.features.privacy

/** One titled item of privacy disclosure text. */
data class PrivacyDisclosure(val title: String, val body: String)
