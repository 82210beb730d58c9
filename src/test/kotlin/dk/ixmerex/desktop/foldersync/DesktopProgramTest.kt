/*
 * Starts the desktop program once per class the way its entry point does: the real Koin module
 * plus a shared AppState. The licence, analytics and error report addresses are pointed by system
 * properties at local servers. Each test then gets objects from Koin and checks one behavior:
 * module resolution, the loopback server and shutdown, theme and language events, licensing,
 * analytics, scheduled syncs, PIN prompts or autostart entries. Tests run in name order, so both
 * scheduling tests and the resolution test run before loopbackServer... shuts the program down.
 */
package dk.ixmerex.desktop.foldersync

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.lifecycle.SavedStateHandle
import dk.ixmerex.android.foldersync.lib.database.DatabaseHelper
import dk.ixmerex.android.foldersync.ui.folderpairs.v2.FolderPairV2Details
import dk.ixmerex.android.foldersync.ui.folderpairs.v2.FolderPairV2DetailsViewModel
import dk.ixmerex.android.foldersync.ui.folderpairs.v2.FolderPairV2State
import dk.ixmerex.android.foldersync.ui.licensing.LicensingScreen
import dk.ixmerex.android.foldersync.ui.licensing.LicensingViewModel
import dk.ixmerex.desktop.foldersync.autostart.AutostartInstaller
import dk.ixmerex.desktop.foldersync.autostart.LicenseKeyManager
import dk.ixmerex.desktop.foldersync.main.MainViewModel
import dk.ixmerex.desktop.foldersync.main.UiEvent
import dk.ixmerex.foldersync.appstore.Vendor
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.configuration.PreferenceTheme
import dk.ixmerex.foldersync.configuration.ServiceProperties
import dk.ixmerex.foldersync.database.model.v2.FolderPairV2
import dk.ixmerex.foldersync.database.model.v2.ScheduleV2
import dk.ixmerex.foldersync.database.repo.AccountRepository
import dk.ixmerex.foldersync.services.AccessPromptHelper
import dk.ixmerex.foldersync.services.AnalyticsService
import dk.ixmerex.foldersync.services.LoginService
import dk.ixmerex.foldersync.services.ScheduledJobsManager
import dk.ixmerex.foldersync.services.SettingsService
import dk.ixmerex.foldersync.sync.observer.FileSyncObserverService
import dk.ixmerex.kotlin.util.logging.AppLogger
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.createTempDirectory
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runners.MethodSorters
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module
import stubs.servers.startLicenceStandIn
import stubs.servers.startReportReceiver

/** The desktop program as MainKt joins it: the real Koin module, AppState and the main view model. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the scheduler runs until the loopback test shuts the program down
class DesktopProgramTest {

    @get:Rule
    val compose = createComposeRule()

    companion object {
        // Shared by every test: start() configures it and starts its server, and the loopback test
        // shuts it down.
        private val appState = AppState()
        // Counts calls of the callback given to startServer; the loopback test expects a second
        // start to add exactly one.
        private var shown = 0

        @BeforeClass
        @JvmStatic
        fun start() {
            // Port 0 lets the system pick a free port, read back with port(); one receiver takes
            // both analytics and error reports.
            val receiver = startReportReceiver(0)
            // The addresses are set before configureApp builds the program's services.
            System.setProperty(ServiceProperties.LICENSING_URL, "http://127.0.0.1:${startLicenceStandIn(0).port()}")
            System.setProperty(ServiceProperties.ANALYTICS_URL, "http://127.0.0.1:${receiver.port()}")
            System.setProperty(ServiceProperties.ERROR_REPORTS_DSN, "http://key@127.0.0.1:${receiver.port()}/1")
            // Registers a plain SavedStateHandle factory, so Koin can supply one to definitions
            // that ask for it.
            getKoin().loadModules(listOf(module { factory { SavedStateHandle() } }))
            appState.configureApp { }
            // Each time the server reports another start, shown grows by one.
            appState.startServer { shown++ }
        }

        // Sends a bodiless request with the given method to the program's loopback server and
        // returns the body as text; a refused connection throws.
        private fun post(path: String, method: String = "POST"): HttpResponse<String> = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("http://127.0.0.1:49734$path")).method(method, HttpRequest.BodyPublishers.noBody()).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
    }

    /**
     * Resolves every registered definition once, by primary type and qualifier, so a definition
     * whose dependencies cannot be met fails the test. It then checks that configureApp created
     * the database file.
     */
    @OptIn(KoinInternalApi::class)
    @Test
    fun everyDefinitionOfTheModuleResolvesAndStartCreatedTheDatabase() {
        // A definition registered under several keys appears once per key in the registry;
        // distinct() resolves each one only once.
        getKoin().instanceRegistry.instances.values.map { it.beanDefinition }.distinct().forEach {
            getKoin().get<Any>(it.primaryType, it.qualifier)
        }
        assertTrue(getKoin().get<DatabaseHelper>().databaseFile.exists())
    }

    @Test
    fun loopbackServerAnswersASecondStartAndClosingSavesTheWindowAndStopsIt() {
        // A GET carrying code and state, like a sign-in redirect, gets the page telling the user
        // to close the window.
        assertTrue(post("/?code=abc&state=x", "GET").body().contains("close this window"))
        assertEquals("FolderSync Desktop running", post("/heartbeat").body())
        val before = shown
        var exited = false
        // A second AppState finds the running server, which counts one more show, and calls its
        // exit callback.
        AppState().handleAlreadyRunning { exited = true }
        assertTrue(exited)
        assertEquals(before + 1, shown)

        // Shutdown saves the window's position and size to WindowPrefs and stops the server, so
        // the heartbeat request after it must fail.
        appState.shutdown(WindowState(position = WindowPosition(30.dp, 40.dp), size = DpSize(900.dp, 700.dp)))
        val prefs = getKoin().get<WindowPrefs>()
        assertEquals(DpSize(900.dp, 700.dp), DpSize(prefs.width(), prefs.height()))
        assertEquals(WindowPosition(30.dp, 40.dp), prefs.position())
        assertFalse(runCatching { post("/heartbeat") }.isSuccess)
    }

    @Test
    fun themeMenuAndLanguageEventsAreStored() {
        val preferences = getKoin().get<PreferenceManager>()
        val main = getKoin().get<MainViewModel>()
        val night = preferences.nightTheme
        main.handleEvent(UiEvent.ToggleNightMode)
        // ToggleNightMode steps through 0, 1 and 2: from 1 it stores 2, and from 2 it wraps to 0.
        assertEquals(if (night >= 2) 0 else night + 1, preferences.nightTheme)
        preferences.theme = PreferenceTheme.FolderSync
        // The view model's theme follows the preference asynchronously. The test polls until it
        // matches, so cycleTheme starts from FolderSync.
        while (main.state.value.theme != PreferenceTheme.FolderSync) Thread.sleep(10) // the state follows the preference
        main.cycleTheme()
        // One cycle from FolderSync gives Classic.
        assertEquals(PreferenceTheme.Classic, preferences.theme)
        main.handleEvent(UiEvent.SetMainMenuCollapsed(true))
        assertTrue(preferences.mainMenuCollapsed)
        main.handleEvent(UiEvent.SetLanguage("de"))
        assertEquals("de", Locale.getDefault().language)
        // Restores the default language, so later tests do not keep the "de" locale.
        main.handleEvent(UiEvent.SetLanguage("default"))
    }

    /**
     * Activation goes to the local licence server set up in start(). Its refusal must appear on
     * screen, and the manager must stay unlicensed.
     */
    @Test
    fun theLicensingScreenShowsTheLicenceServersRefusalAndTheInstallStaysUnlicensed() {
        val manager = LicenseKeyManager(getKoin().get(), getKoin().get(), getKoin().get(), Vendor.Direct)
        compose.setContent { LicensingScreen(LicensingViewModel(SavedStateHandle(), manager, getKoin().get()), {}, {}) }
        compose.onNodeWithText("Licence key").performTextInput("AAAA-BBBB")
        compose.onNodeWithText("Activate").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("refused", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(manager.isLicensed())
    }

    @Test
    fun theAnalyticsSwitchInSettingsActsOnTheRunningTracker() {
        // Adds a sink that copies every logged line into a thread-safe list, since lines can
        // arrive from other threads.
        val received = CopyOnWriteArrayList<String>().also { AppLogger.sinks.add(it::add) }
        val settings = getKoin().get<SettingsService>()
        // An event tracked while sending is off must never reach the log, and one tracked after it
        // is turned back on must. The wait covers asynchronous sending.
        settings.setSendAnalytics(false)
        getKoin().get<AnalyticsService>().trackEvent("while_off")
        settings.setSendAnalytics(true)
        getKoin().get<AnalyticsService>().trackEvent("while_on")
        compose.waitUntil(10_000) { received.any { "while_on" in it } }
        assertFalse(received.any { "while_off" in it })
    }

    /**
     * Once saved, a pair with a two-minute schedule appears in the observer's upcoming runs.
     * Deleting it through its details view model must remove it from that list.
     */
    @Test
    fun deletingAScheduledPairOnItsDetailsScreenEndsItsUpcomingRun() {
        val local = getKoin().get<AccountRepository>().getLocalAccount()
        val path = createTempDirectory().toString()
        val pair = getKoin().get<FolderPairV2State>().save(
            FolderPairV2Details(FolderPairV2(name = "P", left = local, leftFolderPath = path, right = local, rightFolderPath = path),
                listOf(ScheduleV2(intervalMinutes = 2)), emptyList(), emptyList()),
        )
        val upcoming = getKoin().get<FileSyncObserverService>().upcoming
        compose.waitUntil(10_000) { upcoming.value.any { it.folderPair.id == pair.id } }
        // parametersOf passes a handle carrying the pair's id to the view model's Koin definition.
        val details = getKoin().get<FolderPairV2DetailsViewModel> { parametersOf(SavedStateHandle(mapOf("folderPairId" to pair.id))) }
        // The test waits until the details have loaded the pair before deleting it.
        compose.waitUntil(10_000) { details.state.value.folderPair != null }
        details.delete()
        compose.waitUntil(10_000) { upcoming.value.none { it.folderPair.id == pair.id } }
    }

    /**
     * Schedules a sync of the pair for now, with null for the last two arguments. The one file in
     * the left folder must reach the right folder within ten seconds.
     */
    @Test
    fun aScheduledSyncWithoutAnOverrideIdSyncsItsOwnPair() {
        val local = getKoin().get<AccountRepository>().getLocalAccount()
        val (left, right) = List(2) { createTempDirectory().toFile() }
        left.resolve("a.txt").writeText("a")
        val pair = getKoin().get<FolderPairV2State>().save(
            FolderPairV2Details(FolderPairV2(name = "S", left = local, leftFolderPath = left.path, right = local, rightFolderPath = right.path),
                emptyList(), emptyList(), emptyList()),
        )
        getKoin().get<ScheduledJobsManager>().scheduleFolderPairSync(pair.id, DateTime.now(), null, null)
        compose.waitUntil(10_000) { right.resolve("a.txt").isFile }
    }

    /**
     * Sets a PIN and checks that a wrong one is refused and the right one unlocks. It then clears
     * the PIN so later tests see no prompt.
     */
    @Test
    fun aSetPinIsAskedForAndAWrongOneRefused() {
        getKoin().get<AccessPromptHelper>().setPin("1234")
        val login = getKoin().get<LoginService>()
        assertTrue(login.needsAccessPrompt())
        assertFalse(login.unlock("0000"))
        assertTrue(login.unlock("1234"))
        assertFalse(login.needsAccessPrompt())
        getKoin().get<AccessPromptHelper>().setPin(null)
    }

    /**
     * Writes to the real user home's autostart folder. The entry's Exec line must change into the
     * current working directory, and removal must delete the file.
     */
    @Test
    fun launchOnLoginInstallsAndRemovesTheAutostartEntry() {
        val entry = File(System.getProperty("user.home"), ".config/autostart/foldersync-desktop.desktop")
        AutostartInstaller().installAutostart()
        assertTrue(entry.readText().contains("Exec=sh -c 'cd \"${File("").absolutePath}\""))
        AutostartInstaller().removeAutostart()
        assertFalse(entry.exists())
    }
}
