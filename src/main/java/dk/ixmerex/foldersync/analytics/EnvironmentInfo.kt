package dk.ixmerex.foldersync.analytics

import kotlinx.serialization.Serializable

/** What each analytics event says about the program and the machine it runs on (its system properties). */
@Serializable
data class EnvironmentInfo(
    val isDebug: Boolean,
    val osName: String?,
    val osVersion: String?,
    val locale: String,
    val appVersion: String,
    val appBuildNumber: String,
    val sdkVersion: String,
    val deviceModel: String,
)
