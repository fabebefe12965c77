/*
 * Keeps the wallet words in private SharedPreferences as AES-GCM ciphertext under a
 * hardware-backed keystore key that needs strong biometric approval on every use. To store words,
 * newEncryption creates a key under a fresh alias along with an encrypting cipher. The caller gets
 * that cipher authorized and passes it to save, which commits the alias, address, IV and
 * ciphertext together and then deletes the previous key. To read words, decryptor builds a cipher
 * from the stored alias and IV, and the caller authorizes it before passing it to words.
 */
package app.prireren.wallet.testnet

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

/** Keeps the wallet words encrypted with an Android Keystore key; every use of the key needs a fresh strong biometric approval. */
class Vault(context: Context) {
    private val data = context.getSharedPreferences("device_vault", Context.MODE_PRIVATE)
    /**
     * The keystore is fetched and loaded again on every access.
     */
    private val store: KeyStore
        get() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    val address: String? get() = data.getString("address", null)
    val backedUp: Boolean get() = data.getBoolean("backed_up", false)

    fun markBackedUp() {
        check(data.edit().putBoolean("backed_up", true).commit()) { "Could not save the backup check." }
    }

    fun newEncryption(): Enrollment {
        // The random suffix keeps a new key from replacing the one that still protects the saved
        // words before save commits.
        val alias = "prireren.eth.primary.${UUID.randomUUID()}"
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
                .setInvalidatedByBiometricEnrollment(true)
                .build(),
        )
        val key = generator.generateKey()
        return try {
            val info = SecretKeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
                .getKeySpec(key, KeyInfo::class.java) as KeyInfo
            // Keys held only in software are refused, and the catch below deletes the alias that
            // was just generated.
            check(info.isInsideSecureHardware) { "This device does not provide the required hardware-backed key storage." }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, key)
            }
            Enrollment(alias, cipher)
        } catch (error: Exception) {
            discard(alias)
            throw error
        }
    }

    fun discard(alias: String) {
        // The alias that the stored data points to is never deleted, and any failure while
        // deleting is ignored.
        if (alias != data.getString("alias", null)) runCatching { store.deleteEntry(alias) }
    }

    fun save(alias: String, authorized: Cipher, words: String, address: String, restored: Boolean) {
        // When an address is already stored, only words for that same address are accepted, so a
        // restore cannot swap in a different wallet.
        require(this.address == null || this.address == address) {
            "These words open a different wallet. Check your paper backup."
        }
        val bytes = words.toByteArray(Charsets.UTF_8)
        val encrypted = try {
            authorized.doFinal(bytes)
        } finally {
            // The plaintext bytes are zeroed even if doFinal throws.
            bytes.fill(0)
        }
        // The old alias is read before it is overwritten so its key can be removed after the
        // commit succeeds; if the commit fails, check throws and the old key is kept.
        val previous = data.getString("alias", null)
        check(
            data.edit()
                .putString("alias", alias)
                .putString("address", address)
                .putString("iv", Base64.encodeToString(authorized.iv, Base64.NO_WRAP))
                .putString("cipher", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putBoolean("backed_up", restored)
                .commit(),
        ) { "Could not save the wallet on this phone." }
        if (previous != null) discard(previous)
    }

    fun decryptor(): Cipher {
        val alias = data.getString("alias", null)
            ?: error("Use your paper backup to restore this wallet.")
        val key = store.getKey(alias, null) as? SecretKey
            ?: error("Restore from paper to set up this device again.")
        val iv = Base64.decode(data.getString("iv", ""), Base64.NO_WRAP)
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        }
    }

    fun words(authorized: Cipher): String {
        val encrypted = Base64.decode(data.getString("cipher", ""), Base64.NO_WRAP)
        // GCM checks the tag here, so altered ciphertext or a mismatched IV throws instead of
        // returning words.
        val bytes = authorized.doFinal(encrypted)
        return try {
            String(bytes, Charsets.UTF_8)
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * The cipher must be authorized and then passed with this alias to save; an abandoned
     * enrollment should pass the alias to discard.
     */
    data class Enrollment(val alias: String, val cipher: Cipher)
}
