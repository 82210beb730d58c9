/*
 * Checks that JavaFileEncryptionHelper encrypts a file with a password so that decrypting with the
 * same password restores it byte for byte. A wrong password, or an input that was never encrypted,
 * must throw without changing an existing destination file.
 */
package dk.ixmerex.foldersync.encryption

import java.io.File
import java.io.IOException
import javax.crypto.AEADBadTagException
import kotlin.io.path.createTempDirectory
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class JavaFileEncryptionHelperTest {
    private val helper = JavaFileEncryptionHelper()
    private val dir = createTempDirectory("enc").toFile()
    /**
     * A repeating byte pattern, so its first 16 bytes would show up in the output if the content
     * were stored as is.
     */
    private val plain = ByteArray(200_000) { (it * 31).toByte() }

    private fun encrypted(): File {
        val source = File(dir, "plain.db").apply { writeBytes(plain) }
        return File(dir, "backup.enc").also { helper.encryptFile(source, it, "secret") }
    }

    @Test
    fun roundTripRestoresContentAndHidesIt() {
        val enc = encrypted()
        // Searches every 16-byte window of the encrypted file for the first 16 plaintext bytes.
        assertFalse(enc.readBytes().toList().windowed(16).contains(plain.copyOf(16).toList()))
        val out = File(dir, "out.db")
        helper.decryptFile(enc, out, "secret")
        assertArrayEquals(plain, out.readBytes())
    }

    @Test
    fun wrongPasswordOrForeignFileIsRefusedAndLeavesDestination() {
        val enc = encrypted()
        val out = File(dir, "out.db").apply { writeText("current") }
        // The wrong password surfaces as a failed authentication tag, not as wrong output.
        assertThrows(AEADBadTagException::class.java) { helper.decryptFile(enc, out, "wrong") }
        // An unencrypted input fails with an IOException.
        assertThrows(IOException::class.java) { helper.decryptFile(File(dir, "plain.db"), out, "secret") }
        assertEquals("current", out.readText())
        // The destination keeps its old text, and no out.db.part file is left beside it.
        assertFalse(File(dir, "out.db.part").exists())
    }
}
