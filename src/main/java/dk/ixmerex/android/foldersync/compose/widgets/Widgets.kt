/*
 * Holds the small shared composables the screens build on: a plain button, a hover tooltip, the
 * sub-screen top bar with a back arrow, the demo-mode page built on that bar, and the side-menu
 * entry. Each is stateless. Clicks go straight to the callbacks passed in, and texts come from the
 * callers or the localized string resources.
 */
package dk.ixmerex.android.foldersync.compose.widgets

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.styling.Spacing
import dk.ixmerex.foldersync.lib.localization.MR

/** The app's plain text button, so every screen's actions look alike. */
@Composable
fun ButtonNormal(modifier: Modifier, text: String, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = modifier) { Text(text) }
}

/** Shows [text] while the pointer rests on [content]; used where a collapsed menu hides the labels. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CrossPlatformTooltip(text: String, content: @Composable () -> Unit) {
    // TooltipArea is an experimental Compose foundation API, hence the opt-in. The tooltip uses
    // the inverse-surface colour so it stands out from the content beneath it.
    TooltipArea(
        tooltip = {
            Surface(
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.inverseSurface,
            ) {
                Text(text, Modifier.padding(Spacing.medium), style = MaterialTheme.typography.labelMedium)
            }
        },
        content = content,
    )
}

/** The title bar of a sub-screen, with a back arrow that leaves it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FolderSyncTopBar(title: String, onBack: () -> Unit) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(MR.strings.back))
            }
        },
    )
}

/** The demo-mode page reached from About: says what demo mode shows and leads back. */
@Composable
fun DemoScreen(onBack: () -> Unit) {
    // The Scaffold's padding is the space taken by the top bar. It is applied first so the text
    // doesn't slide under the bar, and the usual screen insets are added after it.
    Scaffold(topBar = { FolderSyncTopBar(title = stringResource(MR.strings.demoMode), onBack = onBack) }) { padding ->
        Text(
            text = stringResource(MR.strings.demoModeText),
            modifier = Modifier
                .padding(padding)
                .padding(horizontal = Spacing.horizontalPadding, vertical = Spacing.verticalPadding),
        )
    }
}

/** One side-menu entry: icon and name when the menu is expanded, the icon alone when collapsed; tinted when selected. */
@Composable
fun MenuItem(name: String, icon: ImageVector, mainMenuCollapsed: Boolean, selected: Boolean, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // A selected entry gets the secondary container background and its matching content colour for
    // both icon and text. Other entries keep a transparent background and the background's content
    // colour.
    val tint = if (selected) colors.onSecondaryContainer else colors.onBackground
    // clip comes before background and selectable, so the highlight and the click ripple both
    // follow the rounded shape. selectable also reports the selected state to accessibility
    // services.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(if (selected) colors.secondaryContainer else Color.Transparent)
            .selectable(selected = selected, onClick = onClick)
            .padding(Spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is described only when the menu is collapsed, because then it is the only thing
        // naming the entry. When expanded, the text beside it already names it, so screen readers
        // don't read the name twice.
        Icon(icon, contentDescription = if (mainMenuCollapsed) name else null, tint = tint)
        if (!mainMenuCollapsed) {
            Spacer(Modifier.width(Spacing.medium))
            Text(name, color = tint, maxLines = 1)
        }
    }
}
