/*
 * Renders NotificationsPopup with an active transfer for "Photos" and a finished analysis for
 * "Docs". It clicks each control in turn and records which callback fired, with which
 * notification. The test then checks the whole call list in click order.
 */
package dk.ixmerex.android.foldersync.compose.widgets

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dk.ixmerex.foldersync.database.model.FolderPair
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.services.NotificationData
import dk.ixmerex.foldersync.services.NotificationType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class NotificationsPopupTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun listsNotificationsAndReportsDismissRemoveAndClearAll() {
        val running = NotificationData(
            1,
            NotificationType.TransferProgress(FolderPairInfo.V1(FolderPair(name = "Photos")), "a.jpg", 5, 10),
            isActive = true,
        )
        val done = NotificationData(2, NotificationType.AnalyzeSyncFinished(FolderPairInfo.V1(FolderPair(name = "Docs")), 2), false)
        val calls = mutableListOf<String>()
        rule.setContent {
            NotificationsPopup(
                notifications = listOf(running, done),
                onClick = { calls += "click ${it.id}" },
                onRemove = { calls += "remove $it" },
                onDismiss = { calls += "dismiss ${it.id}" },
                onDismissPopup = { calls += "close" },
                onDismissAll = { calls += "all" },
            )
        }
        rule.onNodeWithText("Photos").assertExists()
        rule.onNodeWithText("Docs").performClick()
        // onNodeWithContentDescription needs a single match. The expected list pairs Dismiss with
        // the active notification 1 and Remove with the finished notification 2, so each button
        // appears once here.
        rule.onNodeWithContentDescription("Dismiss").performClick()
        rule.onNodeWithContentDescription("Remove").performClick()
        rule.onNodeWithText("Clear all").performClick()
        // "close" is missing from the list, so none of these clicks fired onDismissPopup.
        assertEquals(listOf("click 2", "dismiss 1", "remove 2", "all"), calls)
    }
}
