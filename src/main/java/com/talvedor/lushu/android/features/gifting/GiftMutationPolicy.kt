package com.talvedor.lushu.android.features.gifting

/**
 * Decides which server replies to gift create and revoke calls the client accepts, based on the
 * returned status.
 */
internal object GiftMutationPolicy {
    fun acceptsCreate(result: GiftCreateResult): Boolean {
        return result.isShareable || result.status == GiftStatus.Claimed
    }

    fun acceptsRevokeResponse(record: GiftRecord): Boolean {
        return record.status in setOf(GiftStatus.Revoked, GiftStatus.Claimed, GiftStatus.Expired)
    }

    /**
     * Revoke replies are accepted for Revoked, Claimed or Expired, but only Revoked confirms that
     * the revocation happened.
     */
    fun confirmsRevocation(record: GiftRecord): Boolean {
        return record.status == GiftStatus.Revoked
    }
}
