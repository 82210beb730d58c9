package dk.ixmerex.foldersync.services

/** Makes the program start when the user logs in to the desktop, or stops that. */
interface AutostartService {
    fun installAutostart()

    fun removeAutostart()
}
