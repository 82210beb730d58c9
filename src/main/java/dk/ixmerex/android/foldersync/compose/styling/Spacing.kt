package dk.ixmerex.android.foldersync.compose.styling

import androidx.compose.ui.unit.dp

/** The sizes every screen and the side menu share, so paddings and gaps line up across the app. */
object Spacing {
    /** Menu inset and logo gap of the collapsed side menu. */
    val collapsed = 12.dp

    /** Logo size and menu inset of the expanded side menu. */
    val expanded = 40.dp
    val small = 4.dp
    val medium = 8.dp
    val horizontalPadding = 16.dp
    val verticalPadding = 8.dp
}
