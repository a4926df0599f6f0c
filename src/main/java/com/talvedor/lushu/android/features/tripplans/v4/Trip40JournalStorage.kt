/*
 * Persists pending requests as encoded strings through raw storage, checking the process gate
 * before every read and commit. A commit that throws or returns false marks the namespace as
 * failed in the gate. After that, every read, write and clear on that namespace throws
 * COMMAND_STORAGE_LOCKED.
 */
package com.talvedor.lushu.android.features.tripplans.v4

class Trip40JournalStorage(
  private val raw: Trip40JournalRawStorage,
  private val owner: () -> Unit = {},
  private val gate: Trip40JournalProcessGate = Trip40JournalProcessGate.process,
) : Trip40PendingStore {
  override fun read(key: String): Trip40Request? {
    owner()
    gate.check(raw.namespace)
    return raw.read(key)?.let(Trip40PendingCodec::decode)
  }

  private fun commit(key: String, value: String?) {
    owner()
    gate.check(raw.namespace)
    try {
      check(raw.commit(key, value))
      owner()
    } catch (_: Exception) {
      gate.fail(raw.namespace)
      throw Trip40Fault("COMMAND_STORAGE_LOCKED", 0)
    }
  }

  override fun write(key: String, value: Trip40Request) {
    commit(key, Trip40PendingCodec.encode(value))
  }

  override fun clear(key: String) {
    commit(key, null)
  }
}
