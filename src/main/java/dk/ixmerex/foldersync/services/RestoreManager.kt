package dk.ixmerex.foldersync.services

import java.util.concurrent.atomic.AtomicBoolean

/** Marks a database restore in progress, during which no sync may start. */
interface RestoreManager {
    fun isRestoreInProgress(): Boolean

    fun <T> runRestore(restore: () -> T): T
}

class DefaultRestoreManager : RestoreManager {
    private val inProgress = AtomicBoolean(false)

    override fun isRestoreInProgress(): Boolean = inProgress.get()

    override fun <T> runRestore(restore: () -> T): T {
        inProgress.set(true)
        try {
            return restore()
        } finally {
            inProgress.set(false)
        }
    }
}
