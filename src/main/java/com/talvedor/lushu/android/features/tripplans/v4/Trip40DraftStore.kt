/*
 * Stores trip plan drafts in encrypted shared preferences, keyed by a SHA-256 hash of the owner
 * and draft id so that entries from different owners never collide. Every public operation runs
 * inside OfflinePackageLifecycleLock and first checks stillOwner, so a store whose account has
 * changed throws instead of touching data. When a draft is read, an entry saved under legacyOwner
 * is moved to the current owner's key, and writes delete any legacy copy. Each draft can keep a
 * base snapshot under "base:<id>", which writeWithBase saves only when none exists yet.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.features.offline.OfflinePackageLifecycleLock
import java.security.MessageDigest

class Trip40DraftStore(context:Context, private val owner:String, private val stillOwner:()->Boolean, preferencesName:String="trip40_drafts", private val legacyOwner:String?=null, private val beforeWrite:()->Unit={}):Trip40DraftStorage{
    private val prefs=EncryptedSharedPreferences.create(context,preferencesName,MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    // The hex digest covers the owner, a NUL separator and the id, so owner "ab" with id "c"
    // hashes differently from owner "a" with id "bc".
    private fun key(id:String, owner:String=this.owner)=MessageDigest.getInstance("SHA-256").digest("$owner\u0000$id".toByteArray()).joinToString(""){ "%02x".format(it) }
    // stillOwner is checked inside the lock, before block runs, and a false result throws
    // IllegalStateException.
    private fun <T> owned(block:()->T)= OfflinePackageLifecycleLock.withLock { check(stillOwner()){"账号已变化，请重新打开行程"}; block() }
    private fun raw(id:String):String?{
        prefs.getString(key(id),null)?.let{return it}
        // Migration happens only when legacyOwner is set and differs from owner.
        val legacy=legacyOwner?.takeIf{it != owner}?:return null
        val value=prefs.getString(key(id, legacy),null)?:return null
        beforeWrite()
        // Copies the value to the current key and removes the legacy key in one commit, and a
        // failed commit throws.
        check(prefs.edit().putString(key(id),value).remove(key(id, legacy)).commit())
        return value
    }
    // Any decoding failure becomes Trip40Fault("DRAFT_STORAGE_UNREADABLE").
    private fun decodeStored(raw:String):Trip40Plan=try{Trip40DraftCodec.decode(raw)}catch(_:Exception){throw Trip40Fault("DRAFT_STORAGE_UNREADABLE")}
    // "new" 条目保存的是最近一次新建草稿的实际 id
    override fun read(id:String):Trip40Plan?=owned{raw(if(id=="new")raw("new")?:return@owned null else id)?.let{decodeStored(it)}}
    override fun write(id:String, plan:Trip40Plan)=owned{
        beforeWrite()
        val edit=prefs.edit().putString(key(id),Trip40DraftCodec.encode(plan))
            .also{ e -> legacyOwner?.takeIf{it != owner}?.let{e.remove(key(id, it))} }
        // An id starting with "new:" also updates the "new" pointer in the same commit.
        if(id.startsWith("new:")) edit.putString(key("new"),id)
        check(edit.commit()){"本机草稿暂未保存成功"}
    }
    override fun readBase(id:String):Trip40Plan?=owned{raw("base:$id")?.let{decodeStored(it)}}
    override fun writeWithBase(id:String, plan:Trip40Plan, base:Trip40Plan)=owned{
        beforeWrite()
        val savedBase=raw("base:$id")
        val edit=prefs.edit().putString(key(id),Trip40DraftCodec.encode(plan))
            .also{ e -> legacyOwner?.takeIf{it != owner}?.let{e.remove(key(id, it))} }
        // An existing base is never overwritten, so the base stays the first snapshot saved.
        if(savedBase==null)edit.putString(key("base:$id"),Trip40DraftCodec.encode(base))
        check(edit.commit())
    }
    override fun remove(id:String)=owned{
        // Drops both the draft and its base, including any legacy-owner copies.
        val edit=prefs.edit().remove(key(id)).remove(key("base:$id"))
            .also{ e -> legacyOwner?.takeIf{it != owner}?.let{e.remove(key(id, it)).remove(key("base:$id", it))} }
        check(edit.commit())
    }
    companion object{
        fun forAccount(context:Context,token:String):Trip40DraftStore{
            val lease=Trip40AccountLease.capture(context,token)
            lease.check()
            // beforeWrite runs lease.check(true) ahead of every write and every legacy migration.
            return Trip40DraftStore(context,lease.owner,lease::isCurrent,legacyOwner=lease.legacyDraftOwner,beforeWrite={lease.check(true)})
        }
        /**
         * Returns null when no token is stored or the token is blank.
         */
        fun forCurrentAccount(context:Context):Trip40DraftStore?=TokenStore.shared(context).readToken()?.takeIf{it.isNotBlank()}?.let{forAccount(context,it)}
    }
}
