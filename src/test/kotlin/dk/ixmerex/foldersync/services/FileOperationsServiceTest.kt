/*
 * Exercises FileOperationsService on the local disk inside a temporary folder, with a factory that
 * returns the same LocalStorageClient for any account. The single test runs create, copy, rename,
 * move, folder copy, delete and shutdown in that order. Each step relies on the files left by the
 * step before, so reordering steps changes what the later assertions see.
 */
package dk.ixmerex.foldersync.services

import dk.ixmerex.foldersync.database.model.Account
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class FileOperationsServiceTest {
    private val dir = createTempDirectory("ops").toFile()
    private val client = LocalStorageClient()
    /**
     * The account is ignored, so Account(id = 1) only needs to be passed through.
     */
    private val ops = FileOperationsService(object : CloudClientFactory {
        override fun getClient(account: Account) = client
    })
    private val local = Account(id = 1)

    @After
    fun tearDown() {
        dir.deleteRecursively()
    }

    /**
     * The !! makes the test fail at once if stat finds nothing at the path.
     */
    private fun entry(path: String) = client.stat(File(dir, path).path)!!

    @Test
    fun copyMoveRenameDeleteAndNewFolderOnTheLocalAccount() = runBlocking {
        File(dir, "a.txt").writeText("a")
        val docs = ops.createFolder(local, dir.path, "docs")
        assertTrue(File(dir, "docs").isDirectory)
        // A folder name containing a slash is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { ops.createFolder(local, dir.path, "x/y") } }

        ops.copy(local, entry("a.txt"), local, docs.path)
        assertEquals("a", File(dir, "docs/a.txt").readText())
        assertTrue(File(dir, "a.txt").isFile)

        ops.rename(local, entry("docs/a.txt"), "b.txt")
        assertEquals(listOf("b.txt"), File(dir, "docs").list()!!.toList())

        ops.move(local, entry("a.txt"), local, docs.path)
        assertFalse(File(dir, "a.txt").exists())
        assertEquals(setOf("a.txt", "b.txt"), File(dir, "docs").list()!!.toSet())

        // Copying a folder into itself is rejected.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { ops.copy(local, docs, local, docs.path) } }
        ops.copy(local, docs, local, ops.createFolder(local, dir.path, "backup").path)
        assertEquals("a", File(dir, "backup/docs/a.txt").readText())
        assertTrue(File(dir, "backup/docs/b.txt").isFile)

        ops.delete(local, entry("docs"))
        assertFalse(File(dir, "docs").exists())

        ops.shutdown()
        assertThrows(CancellationException::class.java) { runBlocking { ops.createFolder(local, dir.path, "late") } }
        assertFalse(File(dir, "late").exists())
    }
}
