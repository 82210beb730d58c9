/*
 * Lists a fixed set of libraries with their licence names. There is no view model: the list is a
 * constant in this file, and each entry becomes one list item.
 */
package dk.ixmerex.android.foldersync.ui.settings

import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.ui.folderpairs.ScreenColumn
import dk.ixmerex.foldersync.lib.localization.MR

/**
 * Shared by all the Apache-licensed entries, so the licence name is written only once.
 */
private const val APACHE = "Apache License 2.0"

/** The libraries the program is built with (those of the pom) and their licences. */
private val libraries = listOf(
    "Kotlin, kotlinx.coroutines, kotlinx.serialization" to APACHE,
    "Compose Multiplatform, Skiko, Material icons" to APACHE,
    "AndroidX Lifecycle, Navigation, SavedState" to APACHE,
    "Koin" to APACHE,
    "moko-resources" to APACHE,
    "Coil" to APACHE,
    "OkHttp, Okio, Retrofit, Gson" to APACHE,
    "Multiplatform Settings" to APACHE,
    "ORMLite" to "ISC License",
    "SQLite JDBC" to APACHE,
    "http4k" to APACHE,
    "Eclipse Jetty" to "Eclipse Public License 2.0 / Apache License 2.0",
    "Quartz Scheduler" to APACHE,
    "Joda-Time" to APACHE,
    "JNA" to "LGPL 2.1 / Apache License 2.0",
    "Sentry Kotlin Multiplatform" to "MIT License",
)

@Composable
fun OpenSourceLicensesScreen(navigateBack: () -> Unit) {
    ScreenColumn(stringResource(MR.strings.openSourceLicenses), navigateBack) {
        // Each pair is split into name and licence; the name is the headline and the licence is
        // the supporting line.
        libraries.forEach { (name, licence) -> ListItem({ Text(name) }, supportingContent = { Text(licence) }) }
    }
}
