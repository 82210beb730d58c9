/*
 * Draws the title bar of a decorated desktop window, with the window title on the left and, on the
 * right, a transfer progress readout, a notifications bell with an unread dot and popup, a help
 * button and a theme button. Popup visibility lives in one remembered flag in TitleBarView, which
 * is handed down with a setter so the progress column and the bell can open the popup and the
 * popup's own callbacks can close it. The notification list is only read here, and every change to
 * it goes back to the caller through the callbacks.
 */
package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.styling.Spacing
import dk.ixmerex.android.foldersync.compose.widgets.NotificationsPopup
import dk.ixmerex.common.resources.shared.strings.Strings
import dk.ixmerex.foldersync.domain.models.ThemeSelection
import dk.ixmerex.foldersync.services.NotificationData
import dk.ixmerex.foldersync.services.NotificationType
import dk.ixmerex.kotlin.util.math.ProgressMath
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.Notifications
import org.jetbrains.jewel.ui.component.HorizontalProgressBar
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.window.DecoratedWindowScope
import org.jetbrains.jewel.window.TitleBar
import org.jetbrains.jewel.window.newFullscreenControls

@Composable
fun TitleBarView(
    scope: DecoratedWindowScope,
    themeSelection: ThemeSelection,
    notifications: List<NotificationData>,
    onThemeClick: () -> Unit,
    onNotificationSelect: (NotificationData) -> Unit,
    onNotificationDismiss: (NotificationData) -> Unit,
    onNotificationBoxClick: () -> Unit,
    onPopupDismissAll: () -> Unit,
    onNotificationRemoved: (Int) -> Unit,
) {
    // Starts false and survives recomposition; the progress column and the bell set it to true,
    // and the popup's dismiss, select and close actions set it back to false.
    var isPopupVisible by remember { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current
    // Rebuilt on every composition and used only to fill the unread dot.
    val gradient = Brush.horizontalGradient(
        colors = listOf(Color.Magenta, Color.Red)
    )

    // The content lambda runs with the title bar scope as its receiver, which is where this.title
    // and align come from.
    scope.TitleBar(
        modifier = Modifier.newFullscreenControls(),
        gradientStartColor = Color(0xFF213451),
        content = {

            Text(this.title)
            Row(
                modifier = Modifier.align(Alignment.End),
                verticalAlignment = Alignment.Top
            ) {
                // Tapping this column only opens the popup and never calls onNotificationBoxClick,
                // unlike the bell; with no matching notification it stays empty but still takes
                // its padding and click area.
                Column(
                    modifier = Modifier
                        .padding(vertical = Spacing.medium)
                        .padding(end = Spacing.medium)
                        .clickable { isPopupVisible = true },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {

                    // Only the first active notification in list order counts; if that one is not
                    // a transfer, nothing is drawn even when a later active notification is.
                    val currentTransferNotification = notifications
                        .firstOrNull { it.isActive }

                    currentTransferNotification?.let { notification ->

                        val type = notification.type
                        // The smart cast is what makes transferred and total readable for the bar
                        // below.
                        if (type is NotificationType.TransferProgress) {
                            Text(
                                text = stringResource(Strings.transferProgress),
                                style = MaterialTheme.typography.labelSmall
                            )
                            // The bar has a fixed 100 dp width, so only the fraction returned by
                            // ProgressMath.fraction decides how much of it is filled.
                            HorizontalProgressBar(
                                progress = ProgressMath.fraction(
                                    type.transferred,
                                    type.total
                                ),
                                modifier = Modifier.width(100.dp)
                                    .padding(top = 4.dp)
                            )
                        }
                    }
                }
                // The tooltip label is a literal string, while the progress label above comes from
                // the shared string resources.
                Tooltip(tooltip = {
                    Text("Notifications")
                }
                ) {
                    // The popup flag is owned by TitleBarView, so the child gets the current value
                    // plus a setter instead of keeping its own state.
                    NotificationBoxContent(
                        onClick = onNotificationBoxClick,
                        notifications = notifications,
                        isPopupVisible = isPopupVisible,
                        gradient = gradient,
                        onNotificationSelect = onNotificationSelect,
                        onNotificationRemoved = onNotificationRemoved,
                        onNotificationDismiss = onNotificationDismiss,
                        onPopupDismissAll = onPopupDismissAll,
                        setPopupVisible = { isPopupVisible = it }
                    )
                }
                Tooltip(tooltip = {
                    Text("Help")
                }) {
                    // The handler is read from LocalUriHandler once per composition of
                    // TitleBarView and passed in.
                    HelpButtonContent(uriHandler)
                }
                Tooltip(

                    tooltip = {
                        Text(themeSelection.toString())
                    }
                ) {
                    // The tooltip and the button both show themeSelection.toString(), so the two
                    // always match.
                    ThemeButtonContent(
                        onClick = {
                            onThemeClick.invoke()
                        },
                        themeSelection
                    )
                }
            }
        })
}

@Composable
private fun NotificationBoxContent(
    onClick: () -> Unit,
    notifications: List<NotificationData>,
    isPopupVisible: Boolean,
    gradient: Brush,
    onNotificationSelect: (NotificationData) -> Unit,
    onNotificationRemoved: (Int) -> Unit,
    onNotificationDismiss: (NotificationData) -> Unit,
    onPopupDismissAll: () -> Unit,
    setPopupVisible: (Boolean) -> Unit
) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .padding(5.dp)
    ) {
        // The caller's onClick runs first, then the popup opens, so the caller sees the click
        // before the popup composes.
        IconButton(
            modifier = Modifier
                .size(40.dp),
            onClick = {
                onClick.invoke()
                setPopupVisible(true)
            },
        ) {
            Icon(Icons.Filled.Notifications, "Notifications")
        }

        // Show a dot when any notification is unread or active
        if (notifications.any { !(it.isRead && !it.isActive) }) {
            // For example, a read, inactive item adds no dot, a read but active transfer adds one,
            // and any unread item adds one; an empty list shows none.
            Canvas(
                modifier =
                Modifier
                    .size(8.dp)
                    .align(Alignment.TopEnd)
            ) {
                // With no radius or center given, drawCircle uses half the smaller side of the 8
                // dp canvas, centered, so the dot fills the canvas.
                drawCircle(
                    brush = gradient,
                )
            }
        }

        // The popup is composed only while the flag is true; its dismiss request, such as a click
        // outside, clears the flag.
        if (isPopupVisible) {

            Popup(
                onDismissRequest = {
                    setPopupVisible(false)
                }
            ) {
                // Selecting an item closes the popup before forwarding it, remove and dismiss are
                // passed through unchanged, and dismiss all leaves the popup open.
                NotificationsPopup(
                    notifications = notifications,
                    onClick = {
                        setPopupVisible(false)
                        onNotificationSelect.invoke(it)
                    },
                    onRemove = onNotificationRemoved,
                    onDismiss = onNotificationDismiss,
                    onDismissPopup = { setPopupVisible(false) },
                    onDismissAll = onPopupDismissAll
                )
            }
        }
    }
}

@Composable
private fun HelpButtonContent(uriHandler: UriHandler) {
    // The button opens a fixed help address through the platform URI handler.
    IconButton(
        modifier = Modifier
            .size(40.dp)
            .padding(5.dp),
        onClick = { uriHandler.openUri("https://vendor.example/docs/help/") },
    ) {
        Icon(Icons.AutoMirrored.Filled.Help, "Help")
    }
}

@Composable
private fun ThemeButtonContent(onClick: () -> Unit, themeSelection: ThemeSelection) {
    // The button shows the theme as text rather than an icon, and clicks just forward to the
    // caller, which decides the next theme.
    IconButton(
        modifier = Modifier
            .size(40.dp)
            .padding(5.dp),
        onClick = {
            onClick.invoke()
        },
    ) {
        Text(themeSelection.toString())
    }
}
