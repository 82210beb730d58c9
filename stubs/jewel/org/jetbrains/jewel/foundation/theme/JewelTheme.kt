// Stand-in for JetBrains Jewel (not served here), written from its callers with Compose material3.
package org.jetbrains.jewel.foundation.theme

import androidx.compose.material3.ColorScheme

/** Entry point on which the theme definitions hang, e.g. `JewelTheme.darkThemeDefinition()`. */
object JewelTheme

/** A dark or light theme: whether it is dark and the material3 colours it draws with. */
class ThemeDefinition(val isDark: Boolean, val colorScheme: ColorScheme)
