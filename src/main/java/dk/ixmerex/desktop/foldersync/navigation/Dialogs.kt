/*
 * Two Compose screens live here: an exit confirmation built on AlertDialog, and a PIN prompt
 * driven by a LoginViewModel. The prompt keeps the typed PIN and a submitted flag in remembered
 * local state. Its button passes the PIN to checkPin, and it collects the model's state flow. When
 * a submit has happened and that state reports unlocked, it calls onLoginCompleted, and the
 * state's wrongPin marks the field as being in error.
 */
package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.login.LoginViewModel
import dk.ixmerex.foldersync.lib.localization.MR

/** Asks before the app exits (UiDialog.ExitDialog): exit saves and closes as closing the window does. */
@Composable
fun ExitDialog(onExit: () -> Unit, onCancel: () -> Unit) {
    // Tapping outside or pressing back goes to onCancel, the same as the cancel button.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(stringResource(MR.strings.exitTitle)) },
        text = { Text(stringResource(MR.strings.exitMessage)) },
        confirmButton = { Button(onClick = onExit) { Text(stringResource(MR.strings.exit)) } },
        dismissButton = { TextButton(onClick = onCancel) { Text(stringResource(MR.strings.cancel)) } },
    )
}

/** The access prompt: with a PIN set, the content shows only after the right PIN is entered. */
@Composable
fun AccessPrompt(loginModel: LoginViewModel, onLoginCompleted: () -> Unit) {
    // Each new state the model emits recomposes the prompt; locked and wrongPin are read from it.
    val login by loginModel.state.collectAsState()
    // remember keeps the typed PIN across recompositions, but it is lost if the prompt leaves
    // composition.
    var pin by remember { mutableStateOf("") }
    // Without this flag, a state that already reads unlocked when the prompt first shows would
    // call onLoginCompleted before Unlock is pressed.
    var submitted by remember { mutableStateOf(false) }
    // The key is the whole state value, so the effect reruns whenever a different state arrives,
    // such as after checkPin changes it; a change to submitted alone does not rerun it.
    LaunchedEffect(login) {
        if (submitted && !login.locked) onLoginCompleted()
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(MR.strings.accessPromptTitle))
        OutlinedTextField(
            value = pin,
            onValueChange = { pin = it },
            label = { Text(stringResource(MR.strings.pin)) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            isError = login.wrongPin,
            supportingText = { if (login.wrongPin) Text(stringResource(MR.strings.wrongPin)) },
        )
        // submitted is set before checkPin, so the state change that call causes is checked with
        // submitted already true.
        Button(onClick = { submitted = true; loginModel.checkPin(pin) }) { Text(stringResource(MR.strings.unlock)) }
    }
}
