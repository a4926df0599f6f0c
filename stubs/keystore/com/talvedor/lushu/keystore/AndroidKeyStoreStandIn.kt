// Stand-in for the phone's hardware keystore (the "AndroidKeyStore" security provider), for
// Robolectric runs only: keys are made by the JDK's own KeyGenerator and kept in memory, so the
// JDK's Cipher and Mac use them as they are. install() registers it once.
package com.talvedor.lushu.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Generator and Store share one in-memory alias map. A Generator reads the alias and key size from
 * a KeyGenParameterSpec by reflection, makes a JDK key and files it under that alias. Every Store
 * instance then reads, lists and deletes entries in that same map.
 */
object AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore") {
    private val byAlias = ConcurrentHashMap<String, Key>()

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator.Aes::class.java.name)
        put("KeyGenerator.HmacSHA256", Generator.HmacSha256::class.java.name)
    }

    /** Adds the provider unless one named AndroidKeyStore is already registered (also by another class loader). */
    @JvmStatic
    @Synchronized
    fun install() {
        if (Security.getProvider(name) == null) Security.addProvider(this)
    }

    class Store : KeyStoreSpi() {
        /**
         * Both arguments are ignored here, unlike the Android keystore, which rejects a non-null
         * stream.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("the Android keystore is not written to a stream")
        override fun engineGetKey(alias: String, password: CharArray?): Key? = byAlias[alias]
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            byAlias[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("encoded key byAlias are not held")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) =
            throw UnsupportedOperationException("certificate byAlias are not held")
        override fun engineDeleteEntry(alias: String) { byAlias.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(byAlias.keys.toList())
        override fun engineContainsAlias(alias: String) = byAlias.containsKey(alias)
        override fun engineSize() = byAlias.size
        override fun engineIsKeyEntry(alias: String) = byAlias.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        /**
         * This stub always gives null, whereas the Android keystore gives each entry's creation
         * date.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
    }

    /** Takes a KeyGenParameterSpec, read by reflection since each Robolectric sandbox loads its own copy of the class. */
    sealed class Generator(private val algorithm: String) : KeyGeneratorSpi() {
        class Aes : Generator("AES")
        class HmacSha256 : Generator("HmacSHA256")

        private var alias: String? = null
        private var size = -1
        private var random: SecureRandom? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val type = params?.javaClass
            if (type?.name != "android.security.keystore.KeyGenParameterSpec") {
                throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required, got $type")
            }
            alias = type.getMethod("getKeystoreAlias").invoke(params) as String
            size = type.getMethod("getKeySize").invoke(params) as Int
            this.random = random
        }

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")

        override fun engineGenerateKey(): SecretKey {
            val target = checkNotNull(alias) { "not initialized with a KeyGenParameterSpec" }
            val generator = KeyGenerator.getInstance(algorithm)
            // An unset size (-1) leaves the JDK's default, as the keystore does for HMAC keys.
            if (size > 0) generator.init(size, random)
            return generator.generateKey().also { byAlias[target] = it }
        }
    }
}
