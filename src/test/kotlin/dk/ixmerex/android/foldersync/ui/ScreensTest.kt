/*
 * Runs the folder pair list, folder pair create and sync log screens with their real view models
 * over a fresh OrmLite database in a temporary directory. Services not under test are
 * java.lang.reflect.Proxy fakes built by fake(). The sync manager fake records every syncNow
 * argument, so a "Sync now" click can be checked without running a sync. Each test writes rows
 * through the repositories, sets the screen content and waits for the expected text; tearDown
 * closes the database and deletes the directory.
 */
package dk.ixmerex.android.foldersync.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import dk.ixmerex.android.foldersync.fileselector.FileSelectorViewModel
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteAccountsRepo
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteFolderPairsRepo
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteSyncLogsRepo
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteSyncRulesRepo
import dk.ixmerex.android.foldersync.lib.database.repo.OrmLiteSyncedFilesRepo
import dk.ixmerex.android.foldersync.lib.database.repo.v2.OrmLiteFolderPairsRepoV2
import dk.ixmerex.android.foldersync.lib.database.repo.v2.OrmLiteSyncLogsRepoV2
import dk.ixmerex.android.foldersync.ui.folderpairs.FolderPairCreateScreen
import dk.ixmerex.android.foldersync.ui.folderpairs.FolderPairCreateViewModel
import dk.ixmerex.android.foldersync.ui.folderpairs.FolderPairListScreen
import dk.ixmerex.android.foldersync.ui.folderpairs.FolderPairListViewModel
import dk.ixmerex.android.foldersync.ui.synclog.SyncLogListScreen
import dk.ixmerex.android.foldersync.ui.synclog.SyncLogListViewModel
import dk.ixmerex.android.foldersync.utils.DefaultBannerLoader
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.configuration.PreferenceState
import dk.ixmerex.foldersync.configuration.PreferenceTheme
import dk.ixmerex.foldersync.database.model.v2.FolderPairV2
import dk.ixmerex.foldersync.database.model.v2.SyncLogV2
import dk.ixmerex.foldersync.domain.mappers.AccountMapper
import dk.ixmerex.foldersync.domain.mappers.FolderPairMapper
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.ThemeSelection
import dk.ixmerex.foldersync.enums.SyncStatus
import dk.ixmerex.foldersync.services.AccountService
import dk.ixmerex.foldersync.services.AutomationService
import dk.ixmerex.foldersync.services.FileOperationsService
import dk.ixmerex.foldersync.services.SettingsService
import dk.ixmerex.foldersync.sync.SyncManager
import dk.ixmerex.storage.db.desktop.DatabaseHelperImpl
import java.lang.reflect.Proxy
import java.util.Date
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The folder pair list, create and sync log screens with their real view models over a temp database. */
class ScreensTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * JUnit builds a new instance for each test, so each test gets its own directory and database
     * file.
     */
    private val dir = createTempDirectory("screens").toFile()
    /**
     * initDb runs before any repository below is built on the DAO service.
     */
    private val helper = DatabaseHelperImpl(dir, "database", "test.db").apply { initDb() }
    private val dao = helper.getDaoService()
    private val pairs = OrmLiteFolderPairsRepo(dao, OrmLiteSyncRulesRepo(dao), OrmLiteSyncLogsRepo(dao), OrmLiteSyncedFilesRepo(dao))
    private val pairsV2 = OrmLiteFolderPairsRepoV2(dao)
    private val accounts = OrmLiteAccountsRepo(dao, pairs, pairsV2, "Local filesystem")
    /**
     * All four collaborators are fakes that answer null, or false and 0 where a boolean or int is
     * returned.
     */
    private val accountService = AccountService(accounts, fake(), fake(), fake(), fake())
    private val synced = mutableListOf<FolderPairInfo>()
    /**
     * syncNow appends the pair and returns null. isQueued then reports true for a pair equal to
     * one already passed, which lets the list show "Queued" after a click.
     */
    private val syncManager = fake<SyncManager> { name, args ->
        when (name) {
            "syncNow" -> synced += args!![0] as FolderPairInfo
            "isQueued" -> args!![0] in synced
            else -> null
        }
    }
    /**
     * Only getPreferenceState gets a value, a new flow on each call; takeIf makes every other
     * member answer null, which fake maps to false or 0 for boolean and int returns.
     */
    private val prefs = fake<PreferenceManager> { name, _ ->
        MutableStateFlow(
            PreferenceState(PreferenceTheme.FolderSync, ThemeSelection.System, "default", true, false, false, false, false, false, false),
        ).takeIf { name == "getPreferenceState" }
    }
    private val settings = SettingsService(prefs, fake(), fake(), fake())

    @After
    fun tearDown() {
        // The database is closed before its directory is deleted, so the file is released first.
        helper.close()
        dir.deleteRecursively()
    }

    /** An interface stand-in: [answer] gives each call's result; null answers become false/0 where a primitive is due. */
    private inline fun <reified T> fake(crossinline answer: (String, Array<Any?>?) -> Any? = { _, _ -> null }): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, args ->
            answer(m.name, args) ?: when (m.returnType) {
                // A proxy that returns null where a primitive is declared fails on unboxing, so
                // boolean and int members get false and 0 instead.
                Boolean::class.javaPrimitiveType -> false
                Int::class.javaPrimitiveType -> 0
                else -> null
            }
        } as T

    /**
     * Stores a V2 pair with the local account on both sides and returns the stored pair, whose id
     * the tests compare.
     */
    private fun savedPair(name: String) = accounts.getLocalAccount().let {
        pairsV2.upsertFolderPair(FolderPairV2(name = name, left = it, leftFolderPath = "/a", right = it, rightFolderPath = "/b"))
    }

    /**
     * Substring matching finds a label inside longer text; the wait fails after five seconds if
     * nothing matches.
     */
    private fun waitFor(text: String) = rule.waitUntil(5000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Saves a pair, opens the list and presses "Sync now". The fake sync manager must receive
     * exactly that pair, and the row must then report it as queued.
     */
    @Test
    fun folderPairListShowsSavedPairAndSyncNowStartsItsSync() {
        val pair = savedPair("Photos")
        val vm = FolderPairListViewModel(
            SavedStateHandle(), pairs, pairsV2, fake(), syncManager, accountService,
            FolderPairMapper(prefs, syncManager, OrmLiteSyncRulesRepo(dao), pairs, AccountMapper(pairs, pairsV2)),
            AutomationService(fake(), fake(), fake(), fake()), fake(), prefs, fake(), settings, fake(),
        )
        rule.setContent { FolderPairListScreen(vm, DefaultBannerLoader(), { _, _ -> }, {}, {}, {}, {}, {}) }
        waitFor("Photos")
        rule.onNodeWithText("Sync now").performClick()
        waitFor("Queued")
        assertEquals(pair.id, synced.single().id)
        vm.viewModelScope.cancel() // its status polling must not outlive this test's database
    }

    /**
     * Presses Save with no name typed. The screen must show its validation message, and neither
     * the legacy nor the V2 repository may get a pair.
     */
    @Test
    fun createWithEmptyNameIsRefusedAndSavesNothing() {
        val vm = FolderPairCreateViewModel(SavedStateHandle(), AccountMapper(pairs, pairsV2), accounts, pairs, pairsV2, fake(), settings)
        val selector = FileSelectorViewModel(accounts, accountService, FileOperationsService(fake()))
        rule.setContent { FolderPairCreateScreen(vm, selector, {}, {}, {}) }
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Enter a name").assertExists()
        // Waits for Compose to be idle, so work started by the click has run before the
        // repositories are checked.
        rule.waitForIdle()
        assertTrue(pairsV2.getFolderPairs().isEmpty() && pairs.getFolderPairs().isEmpty())
    }

    /**
     * A V2 log written for a pair must show its counts, and the pair name with its status.
     */
    @Test
    fun syncLogListShowsWrittenLog() {
        val pair = savedPair("Docs")
        val logs = OrmLiteSyncLogsRepoV2(dao)
        logs.upsertSyncLog(SyncLogV2(folderPair = pair, status = SyncStatus.Completed, createdDate = Date(), filesChecked = 7, filesTransferred = 3))
        // The handle names the pair and version 2. Both log repositories are passed, so the view
        // model can read the V2 log written above.
        val vm = SyncLogListViewModel(SavedStateHandle(mapOf("folderPairVersion" to 2, "folderPairId" to pair.id)), OrmLiteSyncLogsRepo(dao), logs, prefs)
        rule.setContent { SyncLogListScreen(vm, {}, {}) }
        // 7 and 3 come from the log written above; deletions were left unset and show as 0.
        waitFor("7 checked, 3 transferred, 0 deleted")
        rule.onNodeWithText("Docs · Completed", substring = true).assertExists()
    }
}
