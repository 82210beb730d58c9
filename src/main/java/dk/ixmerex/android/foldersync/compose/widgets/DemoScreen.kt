package dk.ixmerex.android.foldersync.compose.widgets

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.styling.Spacing
import dk.ixmerex.foldersync.lib.localization.MR

/** The demo-mode page reached from About: says what demo mode shows and leads back. */
@Composable
fun DemoScreen(onBack: () -> Unit) {
    Scaffold(topBar = { FolderSyncTopBar(title = stringResource(MR.strings.demoMode), onBack = onBack) }) { padding ->
        Text(
            text = stringResource(MR.strings.demoModeText),
            modifier = Modifier
                .padding(padding)
                .padding(horizontal = Spacing.horizontalPadding, vertical = Spacing.verticalPadding),
        )
    }
}
