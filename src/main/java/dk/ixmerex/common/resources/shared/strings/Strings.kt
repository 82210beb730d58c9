package dk.ixmerex.common.resources.shared.strings

import dev.icerock.moko.resources.StringResource

/** Shared texts, as moko resources over the same MR/strings bundle as MR. */
object Strings {
    val transferProgress = StringResource(Strings::class.java.classLoader, "MR/strings", "transferProgress")
}
