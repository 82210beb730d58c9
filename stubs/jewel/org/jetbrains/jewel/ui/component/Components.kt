// Stand-in for JetBrains Jewel (not served here), written from its callers with Compose material3.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Icon as M3Icon
import androidx.compose.material3.IconButton as M3IconButton
import androidx.compose.material3.Text as M3Text

/** A line of text in the current content colour. */
@Composable
fun Text(text: String, style: TextStyle = LocalTextStyle.current) {
    M3Text(text = text, style = style)
}

/** A vector icon tinted with [tint]. */
@Composable
fun Icon(imageVector: ImageVector, contentDescription: String?, tint: Color = LocalContentColor.current) {
    M3Icon(imageVector = imageVector, contentDescription = contentDescription, tint = tint)
}

/** A borderless clickable button around [content]. */
@Composable
fun IconButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    M3IconButton(onClick = onClick, modifier = modifier, content = content)
}

/** Shows [tooltip] in a small raised box while the pointer rests on [content]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Tooltip(tooltip: @Composable () -> Unit, content: @Composable () -> Unit) {
    TooltipArea(
        tooltip = {
            Surface(
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.inverseSurface,
                shadowElevation = 4.dp,
            ) {
                Box(Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) { tooltip() }
            }
        },
        content = content,
    )
}

/** A determinate bar filled to [progress] (0 to 1). */
@Composable
fun HorizontalProgressBar(progress: Float, modifier: Modifier = Modifier) {
    LinearProgressIndicator(progress = { progress }, modifier = modifier)
}
