package dk.ixmerex.kotlin.util.watcher

import dk.ixmerex.kotlin.util.logging.AppLogger
import kotlinx.coroutines.channels.Channel
import java.io.File
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.WatchKey
import java.nio.file.WatchService
import kotlin.concurrent.thread
import kotlin.io.path.isDirectory

/** One change seen under a watched folder. [EventType.UNKNOWN] marks lost events (an overflow). */
data class FileEvent(val file: File, val type: EventType) {
    enum class EventType { CREATED, MODIFIED, DELETED, UNKNOWN }
}

private const val TAG = "FileWatcher"

/**
 * Watches [dir] and every folder below it, also folders created later, and sends each change on
 * the returned channel. The work runs on a daemon thread over a java.nio [WatchService]; closing
 * (or cancelling) the channel closes the service, which ends the thread.
 */
fun watchDirectory(dir: File): Channel<FileEvent> {
    val channel = Channel<FileEvent>(Channel.UNLIMITED)
    val service = FileSystems.getDefault().newWatchService()
    val keys = HashMap<WatchKey, Path>()
    try {
        registerTree(service, dir.toPath(), keys)
    } catch (e: Exception) {
        service.close()
        throw e
    }
    channel.invokeOnClose { service.close() }
    thread(isDaemon = true, name = "watch-${dir.name}") {
        try {
            while (true) {
                val key = service.take()
                val parent = keys[key] ?: continue
                for (event in key.pollEvents()) {
                    val path = (event.context() as? Path)?.let { parent.resolve(it) } ?: parent
                    val type = when (event.kind()) {
                        ENTRY_CREATE -> FileEvent.EventType.CREATED
                        ENTRY_MODIFY -> FileEvent.EventType.MODIFIED
                        ENTRY_DELETE -> FileEvent.EventType.DELETED
                        else -> FileEvent.EventType.UNKNOWN
                    }
                    // A new folder is registered before its event goes out, so a reader that
                    // reacts to the event can already rely on changes inside it being seen.
                    if (type == FileEvent.EventType.CREATED && path.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
                        runCatching { registerTree(service, path, keys) }
                            .onFailure { AppLogger.warn(TAG, it, "Could not watch new folder $path") }
                    }
                    if (channel.trySend(FileEvent(path.toFile(), type)).isClosed) return@thread
                }
                if (!key.reset()) keys.remove(key)
            }
        } catch (e: ClosedWatchServiceException) {
            AppLogger.debug(TAG, "Stopped watching ${dir.path}")
        }
    }
    return channel
}

private fun registerTree(service: WatchService, root: Path, keys: MutableMap<WatchKey, Path>) {
    Files.walk(root).use { paths ->
        paths.filter { it.isDirectory(LinkOption.NOFOLLOW_LINKS) }.forEach { folder ->
            keys[folder.register(service, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE)] = folder
        }
    }
}
