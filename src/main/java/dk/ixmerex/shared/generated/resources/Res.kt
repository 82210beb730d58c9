package dk.ixmerex.shared.generated.resources

import dev.icerock.moko.resources.ResourceContainer
import dev.icerock.moko.resources.StringResource

/** Texts of the window and tray, as moko resources over the same MR/strings bundle as MR. */
object Res {
    object string : ResourceContainer<StringResource> {
        override val resourcesClassLoader: ClassLoader get() = Res::class.java.classLoader

        val ok = StringResource(resourcesClassLoader, "MR/strings", "ok")
        val tray_open = StringResource(resourcesClassLoader, "MR/strings", "tray_open")
        val preferences_change_theme = StringResource(resourcesClassLoader, "MR/strings", "preferences_change_theme")
        val tray_exit = StringResource(resourcesClassLoader, "MR/strings", "tray_exit")
    }
}
