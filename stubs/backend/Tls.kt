// Part of the backend stand-in: the key and certificate of its https side. The app takes the map's
// tiles and preview only from https addresses, so the stand-in answers over https too, as localhost,
// with a certificate that it makes once with the JDK's keytool. Beside its key store it writes a
// trust store holding that certificate alone, which the tests' and the launcher's JVM trust
// (javax.net.ssl.trustStore, set for them in pom.xml), as a phone trusts a certificate installed on it.
package com.talvedor.lushu.backend

import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Tls {
    private const val PASSWORD = "stand-in"
    private val folder = File(System.getProperty("ptls.backend.tls", "target/stand-in-tls"))

    /** The server side's TLS context, over the key store made by [make] when there is none yet. */
    fun context(): SSLContext {
        val keys = File(folder, "backend.p12")
        if (!keys.isFile || !File(folder, "trust.p12").isFile) make(keys)
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD.toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }

    private fun make(keys: File) {
        // Made in a fresh folder and moved in whole, so a reader never sees half of it.
        val fresh = File(folder.path + ".new").apply { deleteRecursively(); mkdirs() }
        val store = File(fresh, keys.name).path
        val certificate = File(fresh, "backend.crt").path
        keytool("-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
            "-storetype", "PKCS12", "-keystore", store, "-storepass", PASSWORD)
        keytool("-exportcert", "-rfc", "-alias", "backend", "-keystore", store, "-storepass", PASSWORD, "-file", certificate)
        keytool("-importcert", "-noprompt", "-alias", "backend", "-file", certificate,
            "-storetype", "PKCS12", "-keystore", File(fresh, "trust.p12").path, "-storepass", PASSWORD)
        folder.deleteRecursively()
        check(fresh.renameTo(folder)) { "could not move the certificate into $folder" }
    }

    private fun keytool(vararg args: String) {
        val tool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(tool, *args).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "keytool ${args.first()} failed: $output" }
    }
}
