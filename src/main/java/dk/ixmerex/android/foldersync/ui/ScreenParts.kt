package dk.ixmerex.android.foldersync.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.icerock.moko.resources.StringResource
import dev.icerock.moko.resources.compose.stringResource

/** What a view model tells the user after an action: a text with its [arg], in the error colour when [isError]. */
data class UiMessage(val text: StringResource, val arg: Any? = null, val isError: Boolean = false)

@Composable
fun MessageText(message: UiMessage?) {
    message ?: return
    val text = if (message.arg == null) stringResource(message.text) else stringResource(message.text, message.arg)
    Text(text, color = if (message.isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
}
