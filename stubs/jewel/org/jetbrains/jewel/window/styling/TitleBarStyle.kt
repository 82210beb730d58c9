// Stand-in for JetBrains Jewel (not served here), written from its callers with Compose material3.
package org.jetbrains.jewel.window.styling

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Colours of a window's title bar: its [background] and the [content] drawn on it. */
class TitleBarStyle(val background: Color, val content: Color) {
    companion object
}

internal val LocalTitleBarStyle = staticCompositionLocalOf<TitleBarStyle> { error("TitleBar used outside IntUiTheme") }
