package dk.ixmerex.foldersync.services

import java.io.File
import javax.swing.JFileChooser
import javax.swing.SwingUtilities

/** The system's file and folder choosers, for picking a configuration file to import or a folder to grant. */
class FileService {
    fun chooseFile(title: String): File? = choose(title, JFileChooser.FILES_ONLY)

    fun chooseFolder(title: String): File? = choose(title, JFileChooser.DIRECTORIES_ONLY)

    private fun choose(title: String, mode: Int): File? {
        var result: File? = null
        val show = {
            val chooser = JFileChooser(System.getProperty("user.home")).apply {
                dialogTitle = title
                fileSelectionMode = mode
            }
            if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) result = chooser.selectedFile
        }
        if (SwingUtilities.isEventDispatchThread()) show() else SwingUtilities.invokeAndWait(show)
        return result
    }
}
