// Stand-in for JetBrains Jewel (not served here), written from its callers with Compose material3.
package org.jetbrains.jewel.intui.window

import org.jetbrains.jewel.ui.ComponentStyling
import org.jetbrains.jewel.window.styling.TitleBarStyle

/** Styling whose decorated windows draw their title bar with [titleBarStyle]. */
fun ComponentStyling.decoratedWindow(titleBarStyle: TitleBarStyle): ComponentStyling = ComponentStyling(titleBarStyle)
