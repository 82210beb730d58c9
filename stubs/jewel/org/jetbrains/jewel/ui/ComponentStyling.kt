// Stand-in for JetBrains Jewel (not served here), written from its callers with Compose material3.
package org.jetbrains.jewel.ui

import org.jetbrains.jewel.window.styling.TitleBarStyle

/** The component styles handed to IntUiTheme; the companion is the styling with no overrides. */
open class ComponentStyling internal constructor(internal val titleBarStyle: TitleBarStyle?) {
    companion object : ComponentStyling(null)
}
