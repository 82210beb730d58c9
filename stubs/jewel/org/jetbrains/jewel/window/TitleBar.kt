// Stand-in for JetBrains Jewel (not served here), written from its callers with Compose material3.
package org.jetbrains.jewel.window

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.window.styling.LocalTitleBarStyle

/** What title bar items can use: the window [title] and [align] to put an item at the start or end. */
class TitleBarScope internal constructor(val title: String) {
    fun Modifier.align(alignment: Alignment.Horizontal): Modifier = layoutId(alignment)
}

/**
 * A bar across the top of the window in the theme's title bar colours, fading in from
 * [gradientStartColor] when given. Items flow from the start; those aligned to End stack from the end.
 */
@Composable
fun DecoratedWindowScope.TitleBar(
    modifier: Modifier = Modifier,
    gradientStartColor: Color = Color.Unspecified,
    content: @Composable TitleBarScope.() -> Unit,
) {
    val style = LocalTitleBarStyle.current
    val brush = if (gradientStartColor.isSpecified) {
        Brush.horizontalGradient(listOf(gradientStartColor, style.background))
    } else {
        SolidColor(style.background)
    }
    val barScope = TitleBarScope(title)
    CompositionLocalProvider(LocalContentColor provides style.content) {
        Layout(
            content = { barScope.content() },
            modifier = modifier.fillMaxWidth().heightIn(min = 40.dp).background(brush).padding(horizontal = 8.dp),
        ) { measurables, constraints ->
            var free = constraints.maxWidth
            val placeables = measurables.map {
                it.measure(constraints.copy(minWidth = 0, minHeight = 0, maxWidth = free))
                    .also { p -> free = (free - p.width).coerceAtLeast(0) }
            }
            val height = maxOf(constraints.minHeight, placeables.maxOfOrNull { it.height } ?: 0)
            layout(constraints.maxWidth, height) {
                var start = 0
                var end = constraints.maxWidth
                measurables.zip(placeables).forEach { (m, p) ->
                    val y = (height - p.height) / 2
                    when (val align = m.layoutId as? Alignment.Horizontal ?: Alignment.Start) {
                        Alignment.Start -> p.place(start, y).also { start += p.width }
                        Alignment.End -> p.place(end - p.width, y).also { end -= p.width }
                        else -> p.place(align.align(p.width, constraints.maxWidth, layoutDirection), y)
                    }
                }
            }
        }
    }
}

/**
 * Jewel moves the macOS full-screen buttons into the bar; this window keeps the OS title bar and its
 * own controls, so the bar needs no room for them.
 */
fun Modifier.newFullscreenControls(): Modifier = this
