package dk.ixmerex.foldersync.configuration

import dk.ixmerex.foldersync.licensekey.domain.LicenseInfo
import kotlinx.coroutines.flow.StateFlow

/**
 * The app's settings as the shared code reads and writes them. Each member has the form the
 * desktop implementation (DesktopPreferenceManager) declares it in.
 */
interface PreferenceManager {
    val appVersion: String
    val appName: String

    /** The settings the UI observes; changes through the setters below are emitted here. */
    val preferenceState: StateFlow<PreferenceState>

    /** Language tag of the UI, or "default" for the system's language. */
    var language: String
    var nightTheme: Int
    var theme: PreferenceTheme
    var instantSyncDelay: Int
    var trialExpiry: String
    var licenseInfo: LicenseInfo
    var closeToTrayEnabled: Boolean
    var alwaysShowTrayIcon: Boolean
    var startMinimizedToTray: Boolean
    var mainMenuCollapsed: Boolean
    var useSystemKeyStore: Boolean
    var launchOnLogin: Boolean

    /** This installation's id, made once and kept. */
    fun getAppKey(): String
    fun getDbEncryptionKey(): String
    fun getInstallationEncryptionKey(): String
    fun getLoggingHttpBody(): Boolean
    fun getSyncDisabled(): Boolean
    fun setSyncDisabled(value: Boolean)
    fun getNotificationsDisabled(): Boolean
    fun setNotificationsDisabled(value: Boolean)
    fun getLoggingEnabled(): Boolean
    fun setLoggingEnabled(value: Boolean)
    fun getSendErrorReports(): Boolean
    fun setSendErrorReports(value: Boolean)
    fun getOnBoardingVersion(): Int
    fun setOnBoardingVersion(value: Int)
    fun getChangesVersion(): Int
    fun setChangesVersion(value: Int)
    fun setShowTutorial(value: Boolean)
    fun getConscryptEnabled(): Boolean
    fun getSendAnalytics(): Boolean
    fun setSendAnalytics(value: Boolean)
    fun getDashboardDismissedSuggestions(): Set<String>
    fun setDashboardDismissedSuggestions(value: Set<String>)

    /** The access prompt (PIN): on/off and the stored PIN hash. */
    fun getPinCodeEnable(): Boolean
    fun setPinCodeEnable(value: Boolean)
    fun getPinCode(): String?
    fun setPinCode(passCode: String?)
}
