// Stand-in for JetBrains Jewel (not served here), written from its callers with Compose material3.
package org.jetbrains.jewel.intui.window.styling

import androidx.compose.ui.graphics.Color
import org.jetbrains.jewel.window.styling.TitleBarStyle

fun TitleBarStyle.Companion.dark(): TitleBarStyle = TitleBarStyle(Color(0xFF2B2D30), Color(0xFFDFE1E5))

fun TitleBarStyle.Companion.light(): TitleBarStyle = TitleBarStyle(Color(0xFFF2F3F5), Color(0xFF1E1F22))
