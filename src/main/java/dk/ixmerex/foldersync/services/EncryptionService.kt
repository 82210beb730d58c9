package dk.ixmerex.foldersync.services

import dk.ixmerex.kotlin.core.crypto.TextEncryption
import java.security.SecureRandom
import java.util.Base64

/** Encrypts and decrypts stored texts (account secrets, licence fields); null when it cannot. */
interface EncryptionService {
    fun encrypt(plainText: String): String?
    fun decrypt(cipherText: String): String?
}

/**
 * [EncryptionService] over [TextEncryption] with one fixed [key], so a text decrypts only with the
 * service that encrypted it (or one built with the same key).
 */
class KmpEncryptionService(private val key: String) : EncryptionService {

    override fun encrypt(plainText: String): String? = TextEncryption.encrypt(plainText, key)

    override fun decrypt(cipherText: String): String? = TextEncryption.decrypt(cipherText, key)

    companion object {
        private val random = SecureRandom()

        /** A new random key: 32 bytes from a secure source, Base64. */
        fun generateKey(): String = Base64.getEncoder().encodeToString(ByteArray(32).also { random.nextBytes(it) })
    }
}
