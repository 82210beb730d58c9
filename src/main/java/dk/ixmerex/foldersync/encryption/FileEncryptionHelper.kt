package dk.ixmerex.foldersync.encryption

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** Encrypts and decrypts whole files with a password (used for database backups). */
interface FileEncryptionHelper {
    /** Writes [source] encrypted with [password] to [destination]. */
    fun encryptFile(source: File, destination: File, password: String)

    /**
     * Writes the plain content of the encrypted [source] to [destination]. A wrong password or a changed file
     * throws ([javax.crypto.AEADBadTagException]; [IOException] for a file that isn't one) and leaves
     * [destination] untouched.
     */
    fun decryptFile(source: File, destination: File, password: String)
}

/**
 * [FileEncryptionHelper] on the JDK: AES-256-GCM with a key derived from the password by PBKDF2-HMAC-SHA256.
 * File layout: magic "FSE1", 16-byte salt, 12-byte IV, then the ciphertext with its GCM tag.
 */
class JavaFileEncryptionHelper : FileEncryptionHelper {
    private val random = SecureRandom()

    override fun encryptFile(source: File, destination: File, password: String) {
        val salt = ByteArray(SALT_SIZE).also(random::nextBytes)
        val iv = ByteArray(IV_SIZE).also(random::nextBytes)
        val cipher = cipher(Cipher.ENCRYPT_MODE, password, salt, iv)
        destination.outputStream().buffered().use { out ->
            out.write(MAGIC)
            out.write(salt)
            out.write(iv)
            transform(source, cipher, out)
        }
    }

    override fun decryptFile(source: File, destination: File, password: String) {
        val part = File(destination.path + ".part")
        try {
            source.inputStream().buffered().use { input ->
                val header = input.readNBytes(MAGIC.size + SALT_SIZE + IV_SIZE)
                if (header.size < MAGIC.size + SALT_SIZE + IV_SIZE || !header.copyOf(MAGIC.size).contentEquals(MAGIC)) {
                    throw IOException("Not an encrypted file: $source")
                }
                val salt = header.copyOfRange(MAGIC.size, MAGIC.size + SALT_SIZE)
                val iv = header.copyOfRange(MAGIC.size + SALT_SIZE, header.size)
                val cipher = cipher(Cipher.DECRYPT_MODE, password, salt, iv)
                part.outputStream().buffered().use { out -> transform(input, cipher, out) }
            }
            Files.move(part.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            part.delete()
        }
    }

    private fun transform(source: File, cipher: Cipher, out: java.io.OutputStream) =
        source.inputStream().buffered().use { transform(it, cipher, out) }

    private fun transform(input: java.io.InputStream, cipher: Cipher, out: java.io.OutputStream) {
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            cipher.update(buffer, 0, read)?.let(out::write)
        }
        out.write(cipher.doFinal())
    }

    private fun cipher(mode: Int, password: String, salt: ByteArray, iv: ByteArray): Cipher {
        val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS)
        val key = SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
        spec.clearPassword()
        return Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, iv)) }
    }

    private companion object {
        val MAGIC = "FSE1".toByteArray(Charsets.US_ASCII)
        const val SALT_SIZE = 16
        const val IV_SIZE = 12
        const val ITERATIONS = 210_000
        const val KEY_BITS = 256
    }
}
