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
    }
}
