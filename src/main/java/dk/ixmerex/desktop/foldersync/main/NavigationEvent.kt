/*
 * Names the screens the UI can be sent to: preferences and licensing.
 */
package dk.ixmerex.desktop.foldersync.main

sealed interface NavigationEvent {
    data object ShowPreferences : NavigationEvent
    data object ShowLicensing : NavigationEvent
}
