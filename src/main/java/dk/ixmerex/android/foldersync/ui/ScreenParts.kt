package dk.ixmerex.android.foldersync.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import dev.icerock.moko.resources.StringResource
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.ui.folderpairs.Picker

/** A setting that is on or off: its label and a switch. */
@Composable
fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

/** A setting with one of several [options]: its label and the chosen option, which opens the list. */
@Composable
fun ChoiceRow(label: String, selected: String, options: List<String>, onSelect: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Picker(selected, options, onSelect)
    }
}

/** What a view model tells the user after an action: a text with its [arg], in the error colour when [isError]. */
data class UiMessage(val text: StringResource, val arg: Any? = null, val isError: Boolean = false)

@Composable
fun MessageText(message: UiMessage?) {
    message ?: return
    val text = if (message.arg == null) stringResource(message.text) else stringResource(message.text, message.arg)
    Text(text, color = if (message.isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
}
