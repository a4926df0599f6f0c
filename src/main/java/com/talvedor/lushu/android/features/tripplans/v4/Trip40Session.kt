/*
 * Pairs a plan id with its revision, both held as strings.
 */
package com.talvedor.lushu.android.features.tripplans.v4

data class Trip40Session(val id: String, val revision: String)
