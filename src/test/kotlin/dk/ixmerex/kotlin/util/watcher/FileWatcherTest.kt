/*
 * Tests watchDirectory on a temporary tree. It checks events in a subfolder that existed before
 * watching began and in a folder created afterwards, then checks that closing the returned channel
 * ends the watcher. The watcher is found by its thread name, "watch-" plus the root folder's name.
 */
package dk.ixmerex.kotlin.util.watcher

import dk.ixmerex.kotlin.util.watcher.FileEvent.EventType
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import kotlin.io.path.createTempDirectory

class FileWatcherTest {

    /**
     * Discards events until an exact match arrives, so unrelated or repeated events are skipped;
     * if no match comes within 30 seconds, the test fails.
     */
    private suspend fun Channel<FileEvent>.expect(file: File, type: EventType) = withTimeout(30_000) {
        while (receive() != FileEvent(file, type)) continue
    }

    private fun watcherRunning(root: File) = Thread.getAllStackTraces().keys.any { it.name == "watch-${root.name}" }

    @Test
    fun reportsChangesInOldAndNewSubfoldersUntilClosed() = runBlocking {
        val root = createTempDirectory("watch").toFile()
        val sub = File(root, "sub").apply { mkdir() }
        val events = watchDirectory(root)
        try {
            val file = File(sub, "a.txt")
            file.writeText("1")
            events.expect(file, EventType.CREATED)
            file.appendText("2")
            events.expect(file, EventType.MODIFIED)
            val newDir = File(sub, "new").apply { mkdir() }
            // The new folder must start being watched as it appears, or the event for b.txt inside
            // it would never arrive.
            events.expect(newDir, EventType.CREATED)
            val inNew = File(newDir, "b.txt").apply { writeText("x") }
            events.expect(inNew, EventType.CREATED)
            file.delete()
            events.expect(file, EventType.DELETED)

            assertTrue(watcherRunning(root))
            events.close()
            val end = System.currentTimeMillis() + 30_000
            // Polls up to 30 seconds for the watcher thread to exit after the close.
            while (watcherRunning(root) && System.currentTimeMillis() < end) Thread.sleep(50)
            assertTrue("closing the channel stops the watcher", !watcherRunning(root))
        } finally {
            // Closing an already closed channel does nothing, so this second close is harmless
            // when the try block succeeded.
            events.close()
            root.deleteRecursively()
        }
    }
}
