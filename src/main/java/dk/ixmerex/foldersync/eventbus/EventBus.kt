package dk.ixmerex.foldersync.eventbus

import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** The program-wide channel of [AppEvent]s: senders don't know their receivers (sync engine, webhooks, ...). */
interface EventBus {
    val events: SharedFlow<AppEvent>

    /** Sends [event], waiting while the buffer is full. */
    suspend fun emit(event: AppEvent)

    /** Sends [event] without waiting; false (and logged) when the buffer is full and it was dropped. */
    fun post(event: AppEvent): Boolean
}

/** The [EventBus]: a [MutableSharedFlow] with a buffer, so a slow receiver doesn't hold back senders. */
class FolderSyncEventBus : EventBus {
    private val flow = MutableSharedFlow<AppEvent>(extraBufferCapacity = 64)

    override val events: SharedFlow<AppEvent> = flow.asSharedFlow()

    override suspend fun emit(event: AppEvent) = flow.emit(event)

    override fun post(event: AppEvent): Boolean = flow.tryEmit(event).also {
        if (!it) AppLogger.w(logTag(this), null, "Event dropped, buffer full: $event")
    }
}
