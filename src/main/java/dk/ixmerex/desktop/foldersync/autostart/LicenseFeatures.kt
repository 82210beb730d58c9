/*
 * Answers feature and limit questions for the desktop app. Most flags and limits are fixed
 * constants. The sync-pair and folder limits ask the license manager on every read, so they follow
 * its licensed state at once.
 */
package dk.ixmerex.desktop.foldersync.autostart

import dk.ixmerex.foldersync.licensekey.LicenseManager
import dk.ixmerex.foldersync.services.FeatureProvider

class LicenseFeatures(private val licenseManager: LicenseManager) : FeatureProvider {

    override val activationCode: String?
        get() = null

    override val isOfflineAllowed: Boolean
        get() = false

    override val isLicensed: Boolean
        get() = licenseManager.isLicensed()

    override val isAdsEnabled: Boolean
        get() = false

    /**
     * Fixed at 16 whatever the license state.
     */
    override val maxFolderPairs: Int
        get() = 16

    /**
     * Unlicensed installs get 2, and licensed ones get Int.MAX_VALUE, which in practice means no
     * cap.
     */
    override val maxSyncPairs: Int
        get() = if (licenseManager.isLicensed()) Int.MAX_VALUE else 2

    override val maxFolders: Int
        get() = if (licenseManager.isLicensed()) Int.MAX_VALUE else 2

    override val canSyncOnSchedule: Boolean
        get() = true

    override val canUseFilters: Boolean
        get() = true

    override val canUseNotifications: Boolean
        get() = true

    override val canUseCloudBackup: Boolean
        get() = false
}
