package dk.ixmerex.foldersync.services

/** What this installation may use, as its licence allows (the desktop `LicenseFeatures` answers it). */
interface FeatureProvider {
    val activationCode: String?
    val isOfflineAllowed: Boolean
    val isLicensed: Boolean
    val isAdsEnabled: Boolean
    val maxFolderPairs: Int
    val maxSyncPairs: Int
    val maxFolders: Int
    val canSyncOnSchedule: Boolean
    val canUseFilters: Boolean
    val canUseNotifications: Boolean
    val canUseCloudBackup: Boolean
}

/** The name the module binds the licensed features under: the same [FeatureProvider]. */
typealias LicensedFeaturesService = FeatureProvider
