package dk.ixmerex.kotlin.core.crypto

import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts short texts (keys, licence fields) with AES-256-GCM. The AES key is the SHA-256 of the
 * given key string; each call takes a fresh random IV, stored in front of the cipher text, and the
 * result is Base64. GCM's tag makes a wrong key or altered text fail, which [decrypt] turns into null.
 */
object TextEncryption {

    private const val IV_SIZE = 12
    private const val TAG_BITS = 128
    private val random = SecureRandom()

    fun encrypt(plainText: String, key: String): String {
        val iv = ByteArray(IV_SIZE).also { random.nextBytes(it) }
        val cipher = cipher(Cipher.ENCRYPT_MODE, key, iv)
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(plainText.toByteArray(Charsets.UTF_8)))
    }

    /** Returns null when the text isn't Base64, is too short, or doesn't verify under [key]. */
    fun decrypt(cipherText: String, key: String): String? {
        return try {
            val bytes = Base64.getDecoder().decode(cipherText)
            if (bytes.size <= IV_SIZE) return null
            val cipher = cipher(Cipher.DECRYPT_MODE, key, bytes.copyOfRange(0, IV_SIZE))
            String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: GeneralSecurityException) {
            null
        }
    }

    private fun cipher(mode: Int, key: String, iv: ByteArray): Cipher {
        val keyBytes = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(TAG_BITS, iv))
        }
    }
}
