package com.talvedor.lushu.android.features.profile

/**
 * Customer support contact information for the Profile page.
 */
object CustomerSupportPolicy {
    /** Business support landline. */
    const val LANDLINE = "0000-00000000"

    /** Business support mobile number. */
    const val MOBILE = "10000000000"

    /** Working hours label. */
    const val WORKING_HOURS = "周一至周五 9:00–18:00"

    /**
     * Returns the `tel:` URI for the support landline.
     */
    fun dialUriText(): String = "tel:$LANDLINE"
}
