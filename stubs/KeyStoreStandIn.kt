// Stand-in for the phone's hardware key store (JCA provider "AndroidKeyStore"), which Robolectric lacks.
package stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi
import javax.crypto.spec.SecretKeySpec

/** Keeps AES keys in memory under their aliases, for the life of the process, as the phone keeps them across app restarts. */
object KeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the phone's key store") {
    private class Stored(val key: SecretKey, val spec: KeyGenParameterSpec)
    private val stored = Collections.synchronizedMap(HashMap<String, Stored>())

    init {
        putService(service("KeyStore", "AndroidKeyStore") { Store() })
        putService(service("KeyGenerator", "AES") { Generator() })
        putService(service("SecretKeyFactory", "AES") { Factory() })
    }

    private fun service(type: String, algorithm: String, make: () -> Any) =
        object : Service(this, type, algorithm, "stubs.KeyStoreStandIn", null, null) {
            override fun newInstance(constructorParameter: Any?) = make()
        }

    /** Installs the provider JVM-wide; the tests and the launcher call this before the app runs. */
    fun install() {
        remove()
        Security.addProvider(this)
    }

    fun remove() = Security.removeProvider(name)

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]?.key
        override fun engineDeleteEntry(alias: String) { stored.remove(alias) }
        override fun engineContainsAlias(alias: String) = alias in stored
        override fun engineAliases() = Collections.enumeration(stored.keys.toList())
        override fun engineSize() = stored.size
        override fun engineIsKeyEntry(alias: String) = alias in stored
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        // This refuses to import an existing key, whereas the phone's key store accepts a secret
        // key set under an alias.
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
        private fun unsupported(): Nothing = throw UnsupportedOperationException("Keys are made only by KeyGenerator")
    }

    private class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("A KeyGenParameterSpec is required")
            random?.let { this.random = it }
        }

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "Not initialized" }
            val bytes = ByteArray((if (spec.keySize > 0) spec.keySize else 256) / 8).also { random.nextBytes(it) }
            // The key is a plain in-memory SecretKeySpec, so getEncoded returns its bytes and any
            // Cipher accepts it without the user authentication the spec may demand; the phone's
            // key store returns null from getEncoded and enforces that authentication.
            return SecretKeySpec(bytes, KeyProperties.KEY_ALGORITHM_AES).also { stored[spec.keystoreAlias] = Stored(it, spec) }
        }
    }

    private class Factory : SecretKeyFactorySpi() {
        override fun engineGetKeySpec(key: SecretKey, keySpec: Class<*>): KeySpec {
            require(keySpec == KeyInfo::class.java) { "Only KeyInfo is available" }
            val (alias, entry) = stored.entries.firstOrNull { it.value.key == key }?.toPair() ?: throw IllegalArgumentException("Unknown key")
            val spec = entry.spec
            // This always reports the key as held in secure hardware at the trusted-environment
            // level, though it lives in process memory; the phone reports where its key really is.
            return KeyInfo(
                alias, true, KeyProperties.ORIGIN_GENERATED, key.encoded.size * 8, null, null, null,
                spec.purposes, spec.encryptionPaddings, spec.signaturePaddings, emptyArray(), spec.blockModes,
                spec.isUserAuthenticationRequired, spec.userAuthenticationValidityDurationSeconds, spec.userAuthenticationType,
                true, false, false, spec.isInvalidatedByBiometricEnrollment, false, false,
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, KeyProperties.UNRESTRICTED_USAGE_COUNT,
            )
        }

        override fun engineGenerateSecret(keySpec: KeySpec) = throw UnsupportedOperationException()
        override fun engineTranslateKey(key: SecretKey) = throw UnsupportedOperationException()
    }
}
