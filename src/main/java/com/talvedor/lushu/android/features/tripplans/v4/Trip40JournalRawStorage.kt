/*
 * Key-value storage scoped to a namespace; commit reports success, and a null value is used to
 * clear a key.
 */
package com.talvedor.lushu.android.features.tripplans.v4

interface Trip40JournalRawStorage {
  val namespace: String

  fun read(key: String): String?

  fun commit(key: String, value: String?): Boolean
}
