/*
 * Renders the settings page from the view model's state: pickers for theme, light/dark mode and
 * language, one check row per Toggle entry, and a backup section. Every change is sent to the view
 * model, which stores it and reads all settings back. The controls therefore always show stored
 * values. The backup password lives only in this screen and is passed with each backup or restore
 * call, and the folder comes from the file selector.
 */
package dk.ixmerex.android.foldersync.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.util.kmpCollectAsState
import dk.ixmerex.android.foldersync.compose.widgets.ButtonNormal
import dk.ixmerex.android.foldersync.fileselector.FileSelectorViewModel
import dk.ixmerex.android.foldersync.ui.MessageText
import dk.ixmerex.android.foldersync.ui.folderpairs.CheckRow
import dk.ixmerex.android.foldersync.ui.folderpairs.FolderSide
import dk.ixmerex.android.foldersync.ui.folderpairs.Picker
import dk.ixmerex.android.foldersync.ui.folderpairs.ScreenColumn
import dk.ixmerex.android.foldersync.ui.folderpairs.SectionTitle
import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.configuration.PreferenceTheme
import dk.ixmerex.foldersync.domain.models.ThemeSelection
import dk.ixmerex.foldersync.lib.localization.MR
import dk.ixmerex.foldersync.localization.LanguageHelper
import java.util.Locale

/** The languages the program has texts in; "default" follows the system. */
private val languages = listOf(LanguageHelper.DEFAULT, "en")

/**
 * The preferences, and backup/restore of the database in a folder picked with the file selector. Remote folders are
 * added by importing a configuration ([onAddNewRemoteFolder]); [onShareApp] does nothing on the desktop, so it is not offered.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    fileSelectorViewModel: FileSelectorViewModel,
    onAddNewRemoteFolder: () -> Unit,
    onNavigateBack: () -> Unit,
    onNavigateToWelcome: () -> Unit,
    onShareApp: () -> Unit,
) {
    val state by viewModel.state.kmpCollectAsState()
    // Kept with remember in the composition rather than in the view model, so it never enters the
    // UI state and is lost when the screen leaves composition.
    var password by remember { mutableStateOf("") }
    // Resolved here because stringResource is composable and cannot be called inside the
    // non-composable map lambda below.
    val system = stringResource(MR.strings.systemDefault)
    ScreenColumn(stringResource(MR.strings.settings), onNavigateBack) {
        // The picker shows the enum names and hands back an index into the same entries list.
        Picker("${stringResource(MR.strings.theme)}: ${state.theme}", PreferenceTheme.entries.map { it.name }) {
            viewModel.setTheme(PreferenceTheme.entries[it])
        }
        Picker("${stringResource(MR.strings.lightDark)}: ${state.themeSelection}", ThemeSelection.entries.map { it.name }) {
            viewModel.setThemeSelection(ThemeSelection.entries[it])
        }
        val names = languages.map { if (it == LanguageHelper.DEFAULT) system else Locale.forLanguageTag(it).displayName }
        // indexOf gives -1 for a tag that is not in languages, such as the empty initial language.
        // coerceAtLeast(0) then shows the system default name instead of failing on index -1.
        Picker("${stringResource(MR.strings.language)}: ${names[languages.indexOf(state.language).coerceAtLeast(0)]}", names) {
            viewModel.setLanguage(languages[it])
        }
        // A toggle not yet in the map, as before the first load, is shown unchecked.
        Toggle.entries.forEach { t -> CheckRow(stringResource(t.label), state.toggles[t] == true) { viewModel.set(t, it) } }
        TextButton(onNavigateToWelcome) { Text(stringResource(MR.strings.showWelcome)) }
        TextButton(onAddNewRemoteFolder) { Text(stringResource(MR.strings.importConfig)) }
        SectionTitle(stringResource(MR.strings.backupTitle))
        // Only whether the picked account is local storage is passed on; the view model refuses
        // any other kind of account.
        FolderSide(stringResource(MR.strings.backupFolder), null, state.backupFolder, fileSelectorViewModel) { account, path ->
            viewModel.setBackupFolder(path, account.type == CloudClientType.LocalStorage)
        }
        OutlinedTextField(
            password,
            { password = it },
            label = { Text(stringResource(MR.strings.password)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        // While a backup or restore is running, busy makes further clicks do nothing.
        ButtonNormal(Modifier, stringResource(MR.strings.backupNow)) { if (!state.busy) viewModel.backup(password) }
        state.backups.forEach { file ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(file.name, Modifier.weight(1f))
                // Restore uses whatever password is in the field at the time of the click, the
                // same one backup uses.
                TextButton({ if (!state.busy) viewModel.restore(file, password) }) { Text(stringResource(MR.strings.restore)) }
            }
        }
        MessageText(state.message)
    }
}
