/*
 * Process-wide set of journal namespaces whose storage commit failed; after a namespace is marked,
 * every later check on it throws COMMAND_STORAGE_LOCKED.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import java.util.concurrent.ConcurrentHashMap

class Trip40JournalProcessGate {
  private val failed: MutableSet<String> = ConcurrentHashMap.newKeySet()

  fun check(namespace: String) {
    if (namespace in failed) throw Trip40Fault("COMMAND_STORAGE_LOCKED", 0)
  }

  fun fail(namespace: String) {
    failed += namespace
  }

  companion object {
    val process = Trip40JournalProcessGate()
  }
}
