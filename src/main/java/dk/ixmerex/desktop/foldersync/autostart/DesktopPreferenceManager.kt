/*
 * Stores desktop preferences in the per-user java.util.prefs tree, wrapped as a multiplatform
 * Settings store, and mirrors a subset of them into a StateFlow for observers. Most accessors read
 * or write one key with a fixed default. Setters for values carried in PreferenceState first copy
 * the new value into the flow and then write the store, so observers see the change without
 * rereading storage. The database encryption key and the trial expiry go to SettingRepository,
 * while the app key and the installation key stay in the preferences node. Encryption keys are
 * generated on first request and reused afterwards.
 */
package dk.ixmerex.desktop.foldersync.autostart

import com.russhwolf.settings.Settings
import com.russhwolf.settings.serialization.decodeValue
import com.russhwolf.settings.serialization.encodeValue
import com.russhwolf.settings.serialization.serializedValue
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.configuration.PreferenceState
import dk.ixmerex.foldersync.configuration.PreferenceTheme
import dk.ixmerex.foldersync.database.repo.SettingRepository
import dk.ixmerex.foldersync.domain.models.toThemeSelection
import dk.ixmerex.foldersync.enums.SyncManualMode
import dk.ixmerex.foldersync.enums.UiListMode
import dk.ixmerex.foldersync.enums.UiSortingType
import dk.ixmerex.foldersync.licensekey.domain.LicenseInfo
import dk.ixmerex.foldersync.localization.LanguageHelper
import dk.ixmerex.foldersync.services.KmpEncryptionService
import dk.ixmerex.kotlin.core.crypto.TextEncryption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import java.io.File
import java.util.UUID
import java.util.prefs.Preferences

/**
 * nodePath picks the preferences node that backs every store key, filesDir is the parent of the
 * default temp and backup folders, and settingsRepository holds the values kept in the database
 * rather than in the node.
 */
class DesktopPreferenceManager(
    private val nodePath: String,
    override val appVersion: String,
    private val filesDir: File,
    private val settingsRepository: SettingRepository,
) : PreferenceManager {

    companion object {
        /**
         * Both getDbEncryptionKey and getInstallationEncryptionKey encrypt and decrypt with this
         * value, so ciphertext written under one value must be read back under the same one.
         */
        private val encryptionKey = "ENCRYPTION_KEY_PLACEHOLDER"
    }

    /**
     * This must stay declared above mutablePreferenceState: Kotlin runs property initializers in
     * declaration order, and that initializer reads theme, language and the other values through
     * store, which needs the lazy delegate to exist already.
     */
    private val store: Settings by lazy { createPreferences() }

    /**
     * The snapshot is built once, at construction, from the stored values. After that only the
     * setters in this class keep it current, so a write that goes straight to the preferences node
     * does not reach the flow.
     */
    private val mutablePreferenceState = MutableStateFlow(
        PreferenceState(
            theme = theme,
            themeSelection = nightTheme.toThemeSelection(),
            language = language,
            showBottomMenuTitles = getShowBottomMenuTitles(),
            closeToTrayEnabled = closeToTrayEnabled,
            alwaysShowTrayIcon = alwaysShowTrayIcon,
            startMinimizedToTray = startMinimizedToTray,
            launchOnLogin = launchOnLogin,
            mainMenuCollapsed = mainMenuCollapsed,
            syncDisabled = getSyncDisabled(),
        )
    )
    /**
     * Exposes the same flow read-only, so callers can observe the state but only this class can
     * change it.
     */
    override val preferenceState: StateFlow<PreferenceState> = mutablePreferenceState

    override val appName: String
        get() = "FolderSync Desktop"

    override var language: String
        get() = store.getString("language", LanguageHelper.DEFAULT)
        set(value) {
            // The flow is updated before the store write, so collectors react even if persisting
            // the value is slow.
            mutablePreferenceState.value = mutablePreferenceState.value.copy(language = value)
            store.putString("language", value)
        }

    fun getHasGoogleServices(): Boolean = false

    override var nightTheme: Int
        get() = store.getInt("night_mode_theme", 0)
        set(value) {
            // The stored integer is converted with toThemeSelection for the flow, while the raw
            // integer is what gets persisted.
            mutablePreferenceState.value = mutablePreferenceState.value.copy(themeSelection = value.toThemeSelection())
            store.putInt("night_mode_theme", value)
        }

    /**
     * The theme is stored by enum name. A missing name, or one that no longer matches a constant
     * (for example after a rename), makes valueOf throw inside runCatching, and the getter falls
     * back to FolderSync.
     */
    override var theme: PreferenceTheme
        get() = store.getString("theme", PreferenceTheme.FolderSync.name).let { name ->
            runCatching { PreferenceTheme.valueOf(name) }.getOrDefault(PreferenceTheme.FolderSync)
        }
        set(value) {
            mutablePreferenceState.value = mutablePreferenceState.value.copy(theme = value)
            store.putString("theme", value.name)
        }

    /**
     * The key is created once and then reused. A random UUID such as 8-4-4-4-12 hex groups (36
     * characters) loses its four dashes, giving 32 hex characters, which are written under app_key
     * so later calls return the same value.
     */
    override fun getAppKey(): String {
        return store.getStringOrNull("app_key") ?: UUID.randomUUID().toString().replace("-", "").also {
            store.putString("app_key", it)
        }
    }

    /**
     * The key is read from the database row app_data_ek and decrypted with the companion key. When
     * no row exists, a new key is generated, stored encrypted through upsert, and returned in
     * plain form. That means the first call creates the key and every later call reads the same
     * one back.
     */
    override fun getDbEncryptionKey(): String {
        val storedKey: String? = settingsRepository.getByName("app_data_ek")?.value?.let {
            TextEncryption.decrypt(it, encryptionKey)
        }
        return if (storedKey != null) {
            storedKey
        } else {
            val key = KmpEncryptionService.generateKey()
            settingsRepository.upsert(
                dk.ixmerex.foldersync.database.model.Setting(
                    name = "app_data_ek",
                    value = TextEncryption.encrypt(key, encryptionKey)
                )
            )
            key
        }
    }

    /**
     * Follows the same generate-once pattern as getDbEncryptionKey, but the ciphertext lives in
     * the preferences node under app_data_iek instead of the database.
     */
    override fun getInstallationEncryptionKey(): String {
        val storedKey: String? = store.getStringOrNull("app_data_iek")?.let {
            TextEncryption.decrypt(it, encryptionKey)
        }
        return if (storedKey != null) {
            storedKey
        } else {
            val key = KmpEncryptionService.generateKey()
            store.putString("app_data_iek", TextEncryption.encrypt(key, encryptionKey))
            key
        }
    }

    /**
     * Each call rewrites temp_folder with the current path and creates the directory if it is
     * missing, so the stored path always matches the one last returned.
     */
    fun getTempDir(): String {
        val dir = File(filesDir, "temp")
        store.putString("temp_folder", dir.absolutePath)
        dir.mkdirs()
        return dir.absolutePath
    }

    fun getExternalFilesDir(): String? {
        return filesDir.absolutePath
    }

    /**
     * With no stored folder, the default is filesDir/backup, and that path is persisted. With a
     * stored folder, the directories are recreated before the path is returned. Either way,
     * callers get a path whose directory has been requested from mkdirs.
     */
    fun getBackupDir(): String {
        return store.getStringOrNull("backup_folder").let {
            if (it == null) {
                val dir = File(filesDir, "backup")
                dir.mkdirs()
                store.putString("backup_folder", dir.absolutePath)
                dir.absolutePath
            } else {
                File(it).mkdirs()
                it
            }
        }
    }

    /**
     * Only the path is stored. The folder itself is created on the next getBackupDir call.
     */
    fun setBackupDir(path: String) {
        store.putString("backup_folder", path)
    }

    /**
     * The value is stored as text. If the text does not parse, for example "abc", toInt throws,
     * the key is reset to "1000", and 1000 is returned, so the bad value is repaired on the first
     * read.
     */
    fun getMsToIgnoreSetting(): Int {
        return try {
            store.getString("sync_ms_to_ignore", "1000").toInt()
        } catch (ex: Exception) {
            store.putString("sync_ms_to_ignore", "1000")
            1000
        }
    }

    fun setMsToIgnoreSetting(value: Int) {
        store.putString("sync_ms_to_ignore", value.toString())
    }

    /**
     * Stored as an int with a default of 1. Unlike the tray and theme setters, this setter does
     * not touch preferenceState.
     */
    override var instantSyncDelay: Int
        get() {
            return store.getInt("instant_sync_delay", 1)
        }
        set(value) {
            store.putInt("instant_sync_delay", value)
        }

    /**
     * Uses the same text-with-repair pattern as getMsToIgnoreSetting. An unparsable value is
     * replaced by "250", and 250 is returned.
     */
    fun getSyncLogRetentionCount(): Int {
        return try {
            store.getString("sync_log_count", "250").toInt()
        } catch (ex: Exception) {
            store.putString("sync_log_count", "250")
            250
        }
    }

    fun setSyncLogRetentionCount(value: Int) {
        store.putString("sync_log_count", value.toString())
    }

    override fun getPinCodeEnable(): Boolean {
        return store.getBoolean("use_security_pincode", false)
    }

    override fun setPinCodeEnable(value: Boolean) {
        store.putBoolean("use_security_pincode", value)
    }

    /**
     * Values below one are raised to one, so a stored "0" or "-5" yields 1, while "10" is returned
     * as 10.
     */
    fun getPinCodeTimeoutSeconds(): Int {
        return store.getString("pin_timeout_seconds", "10").toInt()
            .let { if (it <= 0) 1 else it }
    }

    fun setPinCodeTimeoutSeconds(value: Int) {
        store.putString("pin_timeout_seconds", value.toString())
    }

    override fun getPinCode(): String? {
        return store.getStringOrNull("security_pincode")
    }

    /**
     * Passing null removes the key, which makes getPinCode return null instead of a stored string.
     */
    override fun setPinCode(passCode: String?) {
        if (passCode == null)
            store.remove("security_pincode")
        else
            store.putString("security_pincode", passCode)
    }

    fun getUseFingerprint(): Boolean {
        return store.getBoolean("use_fingerprint_unlock", false)
    }

    fun setUseFingerprint(value: Boolean) {
        store.putBoolean("use_fingerprint_unlock", value)
    }

    override fun getLoggingEnabled(): Boolean {
        return store.getBoolean("verbose_logging", false)
    }

    override fun setLoggingEnabled(value: Boolean) {
        store.putBoolean("verbose_logging", value)
    }

    override fun getLoggingHttpBody(): Boolean {
        return store.getBoolean("verbose_logging_http_body", false)
    }

    fun setLoggingHttpBody(value: Boolean) {
        store.putBoolean("verbose_logging_http_body", value)
    }

    override fun getSyncDisabled(): Boolean {
        return store.getBoolean("disable_syncing", false)
    }

    /**
     * syncDisabled is part of PreferenceState, so this setter pushes the flag to the flow before
     * saving it.
     */
    override fun setSyncDisabled(value: Boolean) {
        mutablePreferenceState.value = mutablePreferenceState.value.copy(syncDisabled = value)
        store.putBoolean("disable_syncing", value)
    }

    override fun getNotificationsDisabled(): Boolean {
        return store.getBoolean("disable_notifications", false)
    }

    override fun setNotificationsDisabled(value: Boolean) {
        store.putBoolean("disable_notifications", value)
    }

    fun isUseRoot(): Boolean {
        // Define whether or not root access should be used
        return store.getBoolean("use_root", false)
    }

    fun setUseRoot(value: Boolean) {
        store.putBoolean("use_root", value)
    }

    /**
     * Uses the text-with-repair pattern again, with "20" as both the default and the replacement
     * for unparsable text.
     */
    fun getFreeSpaceThreshold(): Int {
        return try {
            store.getString("free_sd_space_threshold_mb", "20").toInt()
        } catch (ex: Exception) {
            store.putString("free_sd_space_threshold_mb", "20")
            20
        }
    }

    fun setFreeSpaceThreshold(value: Int) {
        store.putString("free_sd_space_threshold_mb", value.toString())
    }

    fun getSyncTransferThreadCount(): Int {
        return store.getInt("sync_transfer_threads", 1)
    }

    fun setSyncTransferThreadCount(value: Int) {
        store.putInt("sync_transfer_threads", value)
    }

    override fun getOnBoardingVersion(): Int {
        return store.getInt("onboarding_version", 0)
    }

    override fun setOnBoardingVersion(value: Int) {
        store.putInt("onboarding_version", value)
    }

    override fun getChangesVersion(): Int {
        return store.getInt("changes_version", 0)
    }

    override fun setChangesVersion(value: Int) {
        store.putInt("changes_version", value)
    }

    fun getShowTutorial(): Boolean {
        // The tutorial is shown until the stored tutorial version reaches 9
        return store.getInt("tutorial_version", 0) < 9
    }

    /**
     * true writes 0 and false writes 9, the two ends of the comparison in getShowTutorial. Setting
     * true therefore shows the tutorial again, and a stored 5, for example, would also count as
     * shown.
     */
    override fun setShowTutorial(value: Boolean) {
        store.putInt("tutorial_version", if (value) 0 else 9)
    }

    override fun getSendErrorReports(): Boolean {
        return store.getBoolean("send_error_reports", true)
    }

    override fun setSendErrorReports(value: Boolean) {
        store.putBoolean("send_error_reports", value)
    }

    override fun getConscryptEnabled(): Boolean {
        return false
    }

    fun setConscryptEnabled(value: Boolean) {
    }

    /**
     * The value is read from the database row app_data_te and is returned as an empty string when
     * no row exists. The setter writes the value as given, without encryption.
     */
    override var trialExpiry: String
        get() = settingsRepository.getByName("app_data_te")?.value ?: ""
        set(value) {
            settingsRepository.upsert(
                dk.ixmerex.foldersync.database.model.Setting(
                    name = "app_data_te",
                    value = value
                )
            )
        }

    /**
     * The object is encoded with its kotlinx serializer into the store under app_data_li. If
     * nothing is stored there, the getter returns a fresh LicenseInfo().
     */
    override var licenseInfo: LicenseInfo
        get() {
            return store.decodeValue(LicenseInfo.serializer(), "app_data_li", LicenseInfo())
        }
        set(value) {
            store.encodeValue(LicenseInfo.serializer(), "app_data_li", value)
        }

    override fun getSendAnalytics(): Boolean {
        return store.getBoolean("send_analytics", true)
    }

    override fun setSendAnalytics(value: Boolean) {
        store.putBoolean("send_analytics", value)
    }

    fun getShowBottomMenuTitles(): Boolean {
        return store.getBoolean("bottom_menu_always_show_title", false)
    }

    /**
     * showBottomMenuTitles is part of PreferenceState, so the flow is updated before the boolean
     * is saved.
     */
    fun setShowBottomMenuTitles(value: Boolean) {
        mutablePreferenceState.value = mutablePreferenceState.value.copy(showBottomMenuTitles = value)
        store.putBoolean("bottom_menu_always_show_title", value)
    }

    fun getDisableStackNotifications(): Boolean {
        return false
    }

    fun setDisableStackNotifications(value: Boolean) {
    }

    fun getPremiumVersionPurchased(): Boolean {
        return false
    }

    fun setPremiumVersionPurchased(value: Boolean) {
    }

    fun getStorageCompatibilityMode(): Boolean {
        return false
    }

    fun setStorageCompatibilityMode(value: Boolean) {
    }

    fun getAutomationEnabled(): Boolean {
        return store.getBoolean("automation_enabled", false)
    }

    fun setAutomationEnabled(value: Boolean) {
        store.putBoolean("automation_enabled", value)
    }

    /**
     * This property and the four after it (tray icon, minimized start, launch on login, collapsed
     * menu) share one pattern: the getter reads the store directly and the setter updates the flow
     * before writing.
     */
    override var closeToTrayEnabled: Boolean
        get() = store.getBoolean("close_to_tray", false)
        set(value) {
            mutablePreferenceState.value = mutablePreferenceState.value.copy(closeToTrayEnabled = value)
            store.putBoolean("close_to_tray", value)
        }

    override var alwaysShowTrayIcon: Boolean
        get() = store.getBoolean("always_show_tray_icon", false)
        set(value) {
            mutablePreferenceState.value = mutablePreferenceState.value.copy(alwaysShowTrayIcon = value)
            store.putBoolean("always_show_tray_icon", value)
        }

    override var startMinimizedToTray: Boolean
        get() = store.getBoolean("start_minimized_to_tray", false)
        set(value) {
            mutablePreferenceState.value = mutablePreferenceState.value.copy(startMinimizedToTray = value)
            store.putBoolean("start_minimized_to_tray", value)
        }

    override var launchOnLogin: Boolean
        get() = store.getBoolean("launch_on_login", false)
        set(value) {
            mutablePreferenceState.value = mutablePreferenceState.value.copy(launchOnLogin = value)
            store.putBoolean("launch_on_login", value)
        }

    override var mainMenuCollapsed: Boolean
        get() = store.getBoolean("main_menu_collapsed", false)
        set(value) {
            mutablePreferenceState.value = mutablePreferenceState.value.copy(mainMenuCollapsed = value)
            store.putBoolean("main_menu_collapsed", value)
        }

    /**
     * Defaults to true when the key is absent, and is not mirrored into preferenceState.
     */
    override var useSystemKeyStore: Boolean
        get() {
            return store.getBoolean("use_system_keystore", true)
        }
        set(value) {
            store.putBoolean("use_system_keystore", value)
        }

    fun getUseFullWakeLock(): Boolean {
        return false
    }

    fun setUseFullWakeLock(value: Boolean) {
    }

    fun getSyncAllMode(): SyncManualMode {
        // Defines what mode should be used when syncing all folder pairs
        val value = store.getString("sync_all_mode", SyncManualMode.Ask.name)
        // An unknown stored name makes valueOf throw IllegalArgumentException, which maps to Ask.
        // Renaming a SyncManualMode constant therefore resets every saved choice that used the old
        // name.
        return value.let {
            try {
                SyncManualMode.valueOf(it)
            } catch (ex: IllegalArgumentException) {
                SyncManualMode.Ask
            }
        }
    }

    fun setSyncAllMode(mode: SyncManualMode) {
        store.putString("sync_all_mode", mode.name)
    }

    fun getSyncFolderPairMode(): SyncManualMode {
        // Defines what mode should be used when syncing a single folder pair
        val value = store.getString("sync_folderpair_mode", SyncManualMode.Ask.name)
        // Falls back to Ask the same way getSyncAllMode does, but reads its own key, so the two
        // modes are independent.
        return value.let {
            try {
                SyncManualMode.valueOf(it)
            } catch (ex: IllegalArgumentException) {
                SyncManualMode.Ask
            }
        }
    }

    fun setSyncFolderPairMode(mode: SyncManualMode) {
        store.putString("sync_folderpair_mode", mode.name)
    }

    fun getSyncSchedulingUseAlternative(): Boolean {
        return false
    }

    fun setSyncSchedulingUseAlternative(value: Boolean) {
    }

    /**
     * The delegate is created when the object is constructed, so it reads store at that moment.
     * The list is serialized with a String list serializer and defaults to empty.
     */
    private var fileManagerSearchSuggestions by store.serializedValue(
        ListSerializer(String.serializer()),
        "file_manager_search_suggestions", emptyList()
    )

    /**
     * Duplicates in the stored list collapse when it is turned into a set.
     */
    fun getFileManagerSearchSuggestions(): Set<String> {
        return fileManagerSearchSuggestions.toSet()
    }

    /**
     * The list is written in the set's iteration order.
     */
    fun setFileManagerSearchSuggestions(value: Set<String>) {
        fileManagerSearchSuggestions = value.toList()
    }

    fun getFileManagerIconSize(): Int {
        return store.getInt("file_manager_icon_size", 24)
    }

    fun setFileManagerIconSize(value: Int) {
        store.putInt("file_manager_icon_size", value)
    }

    fun getFileManagerColumns(): Int {
        return store.getInt("file_manager_columns", 1)
    }

    fun setFileManagerColumns(value: Int) {
        store.putInt("file_manager_columns", value)
    }

    fun getFileManagerListMode(): UiListMode {
        val value = store.getString("file_manager_list_mode", UiListMode.List.name)
        // An unknown stored name falls back to List, using the same valueOf pattern as the sync
        // modes.
        return value.let {
            try {
                UiListMode.valueOf(it)
            } catch (ex: IllegalArgumentException) {
                UiListMode.List
            }
        }
    }

    fun setFileManagerListMode(value: UiListMode) {
        store.putString("file_manager_list_mode", value.name)
    }

    fun getFilesShowHidden(): Boolean {
        return store.getBoolean("show_hidden_files", true)
    }

    fun setFilesShowHidden(value: Boolean) {
        store.putBoolean("show_hidden_files", value)
    }

    fun getFilesSortAsc(): Boolean {
        return store.getBoolean("file_sorting_direction_ascending", true)
    }

    fun setFilesSortAsc(value: Boolean) {
        store.putBoolean("file_sorting_direction_ascending", value)
    }

    /**
     * A free-form string with a default of "file". No validation happens here, so callers decide
     * which values are meaningful.
     */
    fun getFilesSorting(): String {
        return store.getString("file_sorting", "file")
    }

    fun setFilesSorting(value: String) {
        store.putString("file_sorting", value)
    }

    fun getTerminalApp(): String {
        return store.getString("terminal_app", "")
    }

    fun setTerminalApp(value: String) {
        store.putString("terminal_app", value)
    }

    fun getFolderPairListColumns(): Int {
        return store.getInt("folderpair_list_columns", 1)
    }

    fun setFolderPairListColumns(value: Int) {
        store.putInt("folderpair_list_columns", value)
    }

    fun getAccountListColumns(): Int {
        return store.getInt("account_list_columns", 1)
    }

    fun setAccountListColumns(value: Int) {
        store.putInt("account_list_columns", value)
    }

    fun getSyncLogListColumns(): Int {
        return store.getInt("synclog_list_columns", 1)
    }

    fun setSyncLogListColumns(value: Int) {
        store.putInt("synclog_list_columns", value)
    }

    fun getFolderPairsSorting(): UiSortingType {
        val value = store.getString("folderpairs_sorting", UiSortingType.User.name)
        // An unknown stored name falls back to User. Accounts sorting below follows the same rule
        // but reads its own key.
        return value.let {
            try {
                UiSortingType.valueOf(it)
            } catch (ex: IllegalArgumentException) {
                UiSortingType.User
            }
        }
    }

    fun setFolderPairsSorting(mode: UiSortingType) {
        store.putString("folderpairs_sorting", mode.name)
    }

    fun getAccountsSorting(): UiSortingType {
        val value = store.getString("accounts_sorting", UiSortingType.User.name)
        return value.let {
            try {
                UiSortingType.valueOf(it)
            } catch (ex: IllegalArgumentException) {
                UiSortingType.User
            }
        }
    }

    fun setAccountsSorting(mode: UiSortingType) {
        store.putString("accounts_sorting", mode.name)
    }

    fun getFeatureToggleCompose(): Boolean {
        return false
    }

    fun setFeatureToggleCompose(value: Boolean) {
    }

    /**
     * Uses the same list-backed delegate as the search suggestions. Items are stored under
     * dashboard_dismissed_items, and the public accessors below convert to and from a set.
     */
    private var dashboardDismissedSuggestions by store.serializedValue(
        ListSerializer(String.serializer()),
        "dashboard_dismissed_items", emptyList()
    )

    override fun getDashboardDismissedSuggestions(): Set<String> {
        return dashboardDismissedSuggestions.toSet()
    }

    override fun setDashboardDismissedSuggestions(value: Set<String>) {
        dashboardDismissedSuggestions = value.toList()
    }

    /**
     * Preferences.node creates the node if it does not exist. A nodePath starting with a slash is
     * absolute, and any other value is resolved relative to the user root.
     */
    private fun createPreferences(): com.russhwolf.settings.PreferencesSettings {
        val preferences = Preferences.userRoot().node(nodePath)
        return com.russhwolf.settings.PreferencesSettings(preferences)
    }
}
