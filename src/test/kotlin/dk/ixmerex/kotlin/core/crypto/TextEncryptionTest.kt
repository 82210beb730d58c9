/*
 * Checks that TextEncryption round-trips text, gives different ciphertext each call, and returns
 * null rather than throwing for a wrong key or malformed input. It then checks the same round trip
 * and wrong-key refusal for KmpEncryptionService with generated keys.
 */
package dk.ixmerex.kotlin.core.crypto

import dk.ixmerex.foldersync.services.KmpEncryptionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TextEncryptionTest {

    @Test
    fun roundTripsAndRefusesWrongKeyOrGarbage() {
        val cipher = TextEncryption.encrypt("hemmelig nøgle", "key-1")
        assertNotEquals("a fresh IV per call", cipher, TextEncryption.encrypt("hemmelig nøgle", "key-1"))
        assertEquals("hemmelig nøgle", TextEncryption.decrypt(cipher, "key-1"))
        // A wrong key, text that isn't base64 and a too-short input all give null instead of an
        // exception.
        assertNull(TextEncryption.decrypt(cipher, "key-2"))
        assertNull(TextEncryption.decrypt("not base64 ###", "key-1"))
        assertNull(TextEncryption.decrypt("AAAA", "key-1"))

        val service = KmpEncryptionService(KmpEncryptionService.generateKey())
        val other = KmpEncryptionService(KmpEncryptionService.generateKey())
        val encrypted = service.encrypt("1767225600000")!!
        assertEquals("1767225600000", service.decrypt(encrypted))
        assertNull(other.decrypt(encrypted))
    }
}
