package dk.ixmerex.android.foldersync.compose.widgets

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dk.ixmerex.android.foldersync.compose.styling.Spacing

/** Shows [text] while the pointer rests on [content]; used where a collapsed menu hides the labels. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CrossPlatformTooltip(text: String, content: @Composable () -> Unit) {
    TooltipArea(
        tooltip = {
            Surface(
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.inverseSurface,
            ) {
                Text(text, Modifier.padding(Spacing.medium), style = MaterialTheme.typography.labelMedium)
            }
        },
        content = content,
    )
}
