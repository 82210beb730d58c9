/*
 * Declares an empty singleton object named Routes with no members.
 */
package dk.ixmerex.desktop.foldersync.navigation

object Routes {
}
