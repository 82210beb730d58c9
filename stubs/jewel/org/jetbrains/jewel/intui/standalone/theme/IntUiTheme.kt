// Stand-in for JetBrains Jewel (not served here), written from its callers with Compose material3.
package org.jetbrains.jewel.intui.standalone.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.ThemeDefinition
import org.jetbrains.jewel.intui.window.styling.dark
import org.jetbrains.jewel.intui.window.styling.light
import org.jetbrains.jewel.ui.ComponentStyling
import org.jetbrains.jewel.window.styling.LocalTitleBarStyle
import org.jetbrains.jewel.window.styling.TitleBarStyle

fun JewelTheme.darkThemeDefinition(): ThemeDefinition = ThemeDefinition(isDark = true, colorScheme = darkColorScheme())

fun JewelTheme.lightThemeDefinition(): ThemeDefinition = ThemeDefinition(isDark = false, colorScheme = lightColorScheme())

/**
 * Gives [content] the theme's colour scheme through MaterialTheme and the title bar style from [styling]
 * (the theme's own dark or light one when the styling sets none).
 */
@Composable
fun IntUiTheme(
    theme: ThemeDefinition,
    styling: ComponentStyling,
    content: @Composable () -> Unit,
) {
    val titleBarStyle = styling.titleBarStyle
        ?: if (theme.isDark) TitleBarStyle.dark() else TitleBarStyle.light()
    MaterialTheme(colorScheme = theme.colorScheme) {
        CompositionLocalProvider(LocalTitleBarStyle provides titleBarStyle, content = content)
    }
}
