package dk.ixmerex.foldersync.lib.localization

import dev.icerock.moko.resources.ResourceContainer
import dev.icerock.moko.resources.StringResource

/** The app's texts as moko resources, written by hand in place of moko's generator; texts in MR/strings.properties. */
object MR {
    object strings : ResourceContainer<StringResource> {
        override val resourcesClassLoader: ClassLoader get() = MR::class.java.classLoader

        val home = StringResource(resourcesClassLoader, "MR/strings", "home")
        val folderPairs = StringResource(resourcesClassLoader, "MR/strings", "folderPairs")
        val accounts = StringResource(resourcesClassLoader, "MR/strings", "accounts")
        val files = StringResource(resourcesClassLoader, "MR/strings", "files")
        val automation = StringResource(resourcesClassLoader, "MR/strings", "automation")
        val about = StringResource(resourcesClassLoader, "MR/strings", "about")
        val back = StringResource(resourcesClassLoader, "MR/strings", "back")
        val demoMode = StringResource(resourcesClassLoader, "MR/strings", "demoMode")
        val demoModeText = StringResource(resourcesClassLoader, "MR/strings", "demoModeText")
        val notifications = StringResource(resourcesClassLoader, "MR/strings", "notifications")
        val clearAll = StringResource(resourcesClassLoader, "MR/strings", "clearAll")
        val remove = StringResource(resourcesClassLoader, "MR/strings", "remove")
        val dismiss = StringResource(resourcesClassLoader, "MR/strings", "dismiss")
        val close = StringResource(resourcesClassLoader, "MR/strings", "close")
        val transferProgress = StringResource(resourcesClassLoader, "MR/strings", "transferProgress")
        val syncFinished = StringResource(resourcesClassLoader, "MR/strings", "syncFinished")
        val analyzeFinished = StringResource(resourcesClassLoader, "MR/strings", "analyzeFinished")
    }
}
