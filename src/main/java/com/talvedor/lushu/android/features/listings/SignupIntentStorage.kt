/*
 * Contract for keeping one signup intent per lane string, with removal only when the stored intent
 * matches.
 */
package com.talvedor.lushu.android.features.listings

interface SignupIntentStorage {
    fun read(lane: String): SignupIntent?

    fun write(lane: String, intent: SignupIntent): Boolean

    fun remove(lane: String, expected: SignupIntent): Boolean
}
