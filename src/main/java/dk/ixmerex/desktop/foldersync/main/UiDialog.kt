/*
 * Lists the dialogs the UI can show; LoopbackError also carries the Throwable behind it.
 */
package dk.ixmerex.desktop.foldersync.main

sealed interface UiDialog {
    data object ExitDialog : UiDialog
    data class LoopbackError(val throwable: Throwable) : UiDialog
}
