/*
 * Read, write and clear contract for pending requests stored by key.
 */
package com.talvedor.lushu.android.features.tripplans.v4

interface Trip40PendingStore {
    fun read(key: String): Trip40Request?
    fun write(key: String, value: Trip40Request)
    fun clear(key: String)
}
