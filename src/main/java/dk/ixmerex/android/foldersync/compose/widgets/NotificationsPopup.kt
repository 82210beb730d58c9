/*
 * Renders the notification popup: a fixed-width card with a header row (title, clear all, close)
 * and a height-capped lazy list in which each NotificationData becomes one row. NotificationRow
 * turns the notification's type into a folder-pair name and a detail line, marks unread entries
 * with a coloured dot, and picks a dismiss or a remove button depending on whether the
 * notification is active. Every action leaves through the callbacks; the popup keeps no state of
 * its own.
 */
package dk.ixmerex.android.foldersync.compose.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.styling.Spacing
import dk.ixmerex.foldersync.lib.localization.MR
import dk.ixmerex.foldersync.services.NotificationData
import dk.ixmerex.foldersync.services.NotificationType

/**
 * The title bar's notification list. A click on an entry hands it to [onClick]; a running one can be dismissed
 * ([onDismiss], which stops its work), a finished one removed by id ([onRemove]); unread entries carry a dot.
 */
@Composable
fun NotificationsPopup(
    notifications: List<NotificationData>,
    onClick: (NotificationData) -> Unit,
    onRemove: (Int) -> Unit,
    onDismiss: (NotificationData) -> Unit,
    onDismissPopup: () -> Unit,
    onDismissAll: () -> Unit,
) {
    Surface(Modifier.width(360.dp), shape = MaterialTheme.shapes.medium, shadowElevation = 8.dp) {
        Column(Modifier.padding(Spacing.medium)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(MR.strings.notifications),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Disabled on an empty list, so this button can't fire onDismissAll when there is
                // nothing to clear.
                TextButton(onClick = onDismissAll, enabled = notifications.isNotEmpty()) {
                    Text(stringResource(MR.strings.clearAll))
                }
                IconButton(onClick = onDismissPopup) {
                    Icon(Icons.Default.Close, stringResource(MR.strings.close))
                }
            }
            // Capped at 400 dp, so a long list scrolls inside the popup instead of stretching it.
            // Being lazy, it composes only the visible rows.
            LazyColumn(Modifier.heightIn(max = 400.dp)) {
                // Keyed by id, so a row keeps its composition state when entries are removed or
                // reordered. Ids must be unique within the list, because the lazy list throws on a
                // repeated key.
                items(notifications, key = { it.id }) { notification ->
                    NotificationRow(notification, onClick, onRemove, onDismiss)
                }
            }
        }
    }
}

@Composable
private fun NotificationRow(
    notification: NotificationData,
    onClick: (NotificationData) -> Unit,
    onRemove: (Int) -> Unit,
    onDismiss: (NotificationData) -> Unit,
) {
    val type = notification.type
    // The when has no else, so it compiles only while these three cases cover NotificationType; a
    // new case needs a label here. Example: a transfer of report.pdf shows the localized transfer
    // text followed by ": report.pdf".
    val (folderPair, detail) = when (type) {
        is NotificationType.TransferProgress ->
            type.folderPair to "${stringResource(MR.strings.transferProgress)}: ${type.fileName}"
        is NotificationType.SyncFinished ->
            type.folderPair to "${stringResource(MR.strings.syncFinished)}: ${type.syncLog.status}"
        is NotificationType.AnalyzeSyncFinished -> type.folderPair to stringResource(MR.strings.analyzeFinished)
    }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onClick(notification) }
            .padding(vertical = Spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Read entries still get the dot box, only transparent, so names line up whether or not
        // the dot shows.
        val dot = if (notification.isRead) Color.Transparent else MaterialTheme.colorScheme.primary
        Box(Modifier.size(Spacing.medium).background(dot, CircleShape))
        Spacer(Modifier.width(Spacing.medium))
        Column(Modifier.weight(1f)) {
            Text(folderPair.name, style = MaterialTheme.typography.titleSmall, maxLines = 1)
            Text(detail, style = MaterialTheme.typography.bodySmall, maxLines = 2)
        }
        // An active notification gets a close icon that passes the whole notification to
        // onDismiss. A finished one gets a delete icon that passes only its id to onRemove.
        if (notification.isActive) {
            IconButton(onClick = { onDismiss(notification) }) {
                Icon(Icons.Default.Close, stringResource(MR.strings.dismiss))
            }
        } else {
            IconButton(onClick = { onRemove(notification.id) }) {
                Icon(Icons.Default.Delete, stringResource(MR.strings.remove))
            }
        }
    }
}
