/*
 * Builds a standalone desktop window that reports a fatal error. The message and the exception
 * text sit at the top, the stack trace fills the rest in a scrollable monospace area, and a button
 * sits at the bottom. Both the window's close request and the button call the same onDismiss
 * callback, so the caller alone decides what happens after the report.
 */
package dk.ixmerex.android.foldersync.compose.widgets

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import dk.ixmerex.android.foldersync.compose.styling.Spacing

/**
 * A window of its own for an error that stops the app before its main window exists: the message, the exception,
 * its stack trace (scrollable, selectable for copying) and an OK button; closing it counts as OK.
 */
@Composable
fun ErrorWindow(
    title: String,
    message: String,
    ok: String,
    onDismiss: () -> Unit,
    details: Exception,
    stackTrace: String,
) {
    // Opens a separate window of 720 by 480 dp rather than a dialog. Its size state is remembered
    // across recompositions.
    Window(onCloseRequest = onDismiss, title = title, state = rememberWindowState(width = 720.dp, height = 480.dp)) {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.padding(Spacing.horizontalPadding),
                verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            ) {
                Text(message, style = MaterialTheme.typography.titleMedium)
                // Throwable.toString gives the exception's class name followed by its message, if
                // it has one.
                Text(details.toString(), style = MaterialTheme.typography.bodyMedium)
                // weight(1f) gives the trace all the height left after the two texts and the
                // button, so the button stays on screen however long the trace is. The two scroll
                // states let long traces and long lines scroll independently.
                SelectionContainer(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .horizontalScroll(rememberScrollState()),
                ) {
                    // Monospace keeps the trace lines aligned as they were printed.
                    Text(stackTrace, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                }
                Button(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text(ok) }
            }
        }
    }
}
