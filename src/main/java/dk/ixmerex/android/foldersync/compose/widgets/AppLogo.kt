/*
 * Shows the app logo as a clickable image parsed from an SVG resource once per screen density.
 * loadLogo turns any failure into null, and AppLogo then draws a primary-coloured circle instead,
 * keeping the same modifier and click handler.
 */
package dk.ixmerex.android.foldersync.compose.widgets

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.res.useResource
import androidx.compose.ui.unit.Density
import dk.ixmerex.kotlin.util.logging.AppLogger

private const val ICON_PATH = "images/icon_foldersync.svg"

/** The app icon from the resources; a plain disc stands in when the icon file is not there, so the menu still draws. */
@Composable
fun AppLogo(modifier: Modifier, onClick: () -> Unit) {
    val density = LocalDensity.current
    // Keyed on density, so the SVG is parsed again only when the density changes, not on every
    // recomposition.
    val painter = remember(density) { loadLogo(density) }
    val clickable = modifier.clickable(onClick = onClick)
    if (painter != null) {
        Image(painter, contentDescription = null, modifier = clickable)
    } else {
        val color = MaterialTheme.colorScheme.primary
        Canvas(clickable) { drawCircle(color) }
    }
}

/**
 * Any failure to open or parse the resource is logged as a warning and becomes null, which sends
 * AppLogo to the circle branch.
 */
private fun loadLogo(density: Density): Painter? =
    runCatching { useResource(ICON_PATH) { loadSvgPainter(it, density) } }
        .onFailure { AppLogger.w("AppLogo", it, "No app icon at $ICON_PATH") }
        .getOrNull()
