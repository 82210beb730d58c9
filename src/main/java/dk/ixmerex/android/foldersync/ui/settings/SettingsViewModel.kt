/*
 * Reads and writes the program's preferences and backs up or restores the database in a chosen
 * folder. Every change goes through change, which runs the write in io and shows any failure as a
 * message. It then rereads every setting and the list of backup files, so the state reflects what
 * was stored rather than what was asked for. Backup and restore add an empty-password check, a
 * busy flag and error reporting around the same path.
 */
package dk.ixmerex.android.foldersync.ui.settings

import dk.ixmerex.android.foldersync.ui.StateViewModel
import dev.icerock.moko.resources.StringResource
import dk.ixmerex.android.foldersync.ui.UiMessage
import dk.ixmerex.android.providers.file.FileProvider
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.configuration.PreferenceTheme
import dk.ixmerex.foldersync.database.DatabaseBackupService
import dk.ixmerex.foldersync.domain.models.ThemeSelection
import dk.ixmerex.foldersync.domain.models.toThemeSelection
import dk.ixmerex.foldersync.lib.localization.MR
import dk.ixmerex.foldersync.services.AccountService3
import dk.ixmerex.foldersync.services.AnalyticsService
import dk.ixmerex.foldersync.services.ErrorReportingManager
import dk.ixmerex.foldersync.services.FolderPairService
import dk.ixmerex.foldersync.services.SettingsService
import dk.ixmerex.foldersync.sync.SyncManager
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import java.io.File

/** The on/off settings of the page: label, stored value and how a change is stored. */
enum class Toggle(
    val label: StringResource,
    val read: (PreferenceManager) -> Boolean,
    val write: (SettingsService, Boolean) -> Unit,
) {
    /**
     * Each entry pairs a label with a preference reader, called on every refresh, and a settings
     * writer, called from set; the screen shows the rows in entry order.
     */
    CloseToTray(MR.strings.closeToTray, PreferenceManager::closeToTrayEnabled, SettingsService::setCloseToTray),
    AlwaysShowTrayIcon(MR.strings.alwaysShowTrayIcon, PreferenceManager::alwaysShowTrayIcon, SettingsService::setAlwaysShowTrayIcon),
    StartMinimized(MR.strings.startMinimized, PreferenceManager::startMinimizedToTray, SettingsService::setStartMinimizedToTray),
    LaunchOnLogin(MR.strings.launchOnLogin, PreferenceManager::launchOnLogin, SettingsService::setLaunchOnLogin),
    SyncDisabled(MR.strings.syncDisabled, PreferenceManager::getSyncDisabled, SettingsService::setSyncDisabled),
    NotificationsDisabled(MR.strings.notificationsDisabled, PreferenceManager::getNotificationsDisabled, SettingsService::setNotificationsDisabled),
    Logging(MR.strings.logging, PreferenceManager::getLoggingEnabled, SettingsService::setVerboseLogging),
    SendAnalytics(MR.strings.sendAnalytics, PreferenceManager::getSendAnalytics, SettingsService::setSendAnalytics),
    SendErrorReports(MR.strings.sendErrorReports, PreferenceManager::getSendErrorReports, SettingsService::setSendErrorReports),
}

/**
 * toggles starts empty and is filled by the first refresh; busy is set only around backup and
 * restore.
 */
data class SettingsUiState(
    val theme: PreferenceTheme = PreferenceTheme.FolderSync,
    val themeSelection: ThemeSelection = ThemeSelection.System,
    val language: String = "",
    val toggles: Map<Toggle, Boolean> = emptyMap(),
    val backupFolder: String = System.getProperty("user.home"),
    val backups: List<File> = emptyList(),
    val busy: Boolean = false,
    val message: UiMessage? = null,
)

/** The preferences, stored through [settingsService], and password-protected backup/restore of the database. */
class SettingsViewModel(
    accountService: AccountService3,
    private val settingsService: SettingsService,
    fileProvider: FileProvider,
    private val preferenceManager: PreferenceManager,
    private val databaseBackupService: DatabaseBackupService,
    private val errorReportingManager: ErrorReportingManager,
    analyticsService: AnalyticsService,
    folderPairService: FolderPairService,
    syncManager: SyncManager,
) : StateViewModel<SettingsUiState>(SettingsUiState()) {

    init {
        change()
    }

    fun setTheme(theme: PreferenceTheme) = change { settingsService.setTheme(theme) }

    /**
     * The stored value is the enum's ordinal and is read back with toThemeSelection, so the order
     * of ThemeSelection entries is part of what is stored.
     */
    fun setThemeSelection(selection: ThemeSelection) = change { settingsService.setNightTheme(selection.ordinal) }

    fun setLanguage(tag: String) = change { settingsService.setLanguage(tag) }

    fun set(toggle: Toggle, on: Boolean) = change { toggle.write(settingsService, on) }

    /** Takes [folder] as the backup folder when it is on this computer ([local]). */
    fun setBackupFolder(folder: String, local: Boolean) {
        // A folder on a non-local account is refused with a message, and the current folder stays.
        if (!local) return update { it.copy(message = UiMessage(MR.strings.backupNotLocal, isError = true)) }
        // The folder is set before change runs, so the refresh lists the backups of the new
        // folder.
        update { it.copy(backupFolder = folder, message = null) }
        change()
    }

    fun backup(password: String) = backupAction(password) {
        // The folder is read from state when the action runs in io, and the path of the returned
        // file is shown in the message.
        UiMessage(MR.strings.backupDone, databaseBackupService.backupDatabase(File(state.value.backupFolder), password).path)
    }

    fun restore(file: File, password: String) = backupAction(password) {
        databaseBackupService.restoreDatabase(file, password)
        UiMessage(MR.strings.restoreDone)
    }

    /** Refuses an empty password; else runs [action] on IO and shows its outcome. */
    private fun backupAction(password: String, action: () -> UiMessage) {
        // An empty password stops here: the message is set, busy stays false and no io work
        // starts.
        if (password.isEmpty()) return update { it.copy(message = UiMessage(MR.strings.passwordEmpty, isError = true)) }
        update { it.copy(busy = true, message = null) }
        // A failure is reported and rethrown, so change's catch logs it and shows the error
        // message. The final refresh in change clears busy either way.
        change {
            val message = try {
                action()
            } catch (e: Exception) {
                errorReportingManager.reportError("Backup or restore failed: ${e.message}")
                throw e
            }
            // Set inside the block, so the refresh that follows keeps it, because that update does
            // not touch message.
            update { it.copy(message = message) }
        }
    }

    /** Runs [block] on IO, then reads every setting and the backup folder again; a failure is shown. */
    private fun change(block: () -> Unit = {}) = io {
        try {
            block()
        } catch (e: Exception) {
            AppLogger.e(logTag(this@SettingsViewModel), e, "Settings action failed")
            update { it.copy(message = UiMessage(MR.strings.error, e.message ?: "$e", true)) }
        }
        // listFiles gives null when the folder does not exist or is not a directory, and orEmpty
        // turns that into no backups. Only files whose names end in .backup count.
        val backups = File(state.value.backupFolder).listFiles { f -> f.isFile && f.name.endsWith(".backup") }.orEmpty()
        // Reads all shown settings back, sorts the backups newest first by modification time and
        // clears busy; message is left as it is.
        update {
            it.copy(
                theme = preferenceManager.theme,
                themeSelection = preferenceManager.nightTheme.toThemeSelection(),
                language = preferenceManager.language,
                toggles = Toggle.entries.associateWith { t -> t.read(preferenceManager) },
                backups = backups.sortedByDescending(File::lastModified),
                busy = false,
            )
        }
    }
}
