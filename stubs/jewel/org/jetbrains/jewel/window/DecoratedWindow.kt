// Stand-in for JetBrains Jewel (not served here), written from its callers with Compose material3.
package org.jetbrains.jewel.window

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState

/** What a decorated window's content can draw with: the window's [title] for its title bar. */
class DecoratedWindowScope internal constructor(internal val title: String)

/**
 * An OS-decorated window whose content stacks top to bottom on the theme's surface, so a [TitleBar]
 * called first sits above the rest.
 */
@Composable
fun DecoratedWindow(
    onCloseRequest: () -> Unit,
    state: WindowState = rememberWindowState(),
    visible: Boolean = true,
    title: String = "",
    icon: Painter? = null,
    content: @Composable DecoratedWindowScope.() -> Unit,
) {
    Window(onCloseRequest = onCloseRequest, state = state, visible = visible, title = title, icon = icon) {
        Surface(Modifier.fillMaxSize()) {
            Column { DecoratedWindowScope(title).content() }
        }
    }
}
