/*
 * Holds a legal document's display title and the URL it opens.
 */
package com.talvedor.lushu.android.features.terms

data class LegalDocument(val title: String, val url: String)
