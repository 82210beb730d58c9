/*
 * Drives the onboarding screens, the licensing screen and the account details screen through
 * Compose with their real view models, while preferences live in a map and the licence manager and
 * other collaborators are stubs. The map-backed PreferenceManager lets a test read back what a
 * screen stored. licenceCalls records every licence manager call, so a test can show that a server
 * call never happened. Collaborators made with unused() throw on their first call, so a passing
 * test also shows which services a screen path never touches. The account test writes to the
 * database that DbTest supplies.
 */
package dk.ixmerex.android.foldersync.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.SavedStateHandle
import dk.ixmerex.android.foldersync.fileselector.FileSelectorViewModel
import dk.ixmerex.android.foldersync.ui.accounts.AccountDetailsScreen
import dk.ixmerex.android.foldersync.ui.accounts.AccountDetailsViewModel
import dk.ixmerex.android.foldersync.ui.licensing.LicensingScreen
import dk.ixmerex.android.foldersync.ui.licensing.LicensingViewModel
import dk.ixmerex.android.foldersync.ui.privacy.PrivacyPolicyScreen
import dk.ixmerex.android.foldersync.ui.privacy.PrivacyPolicyViewModel
import dk.ixmerex.android.foldersync.ui.settings.CHANGES_VERSION
import dk.ixmerex.android.foldersync.ui.welcome.WelcomeScreen
import dk.ixmerex.android.foldersync.ui.welcome.WelcomeViewModel
import dk.ixmerex.foldersync.configuration.DesktopApiKeysManager
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.domain.mappers.AccountMapper
import dk.ixmerex.foldersync.licensekey.LicenseManager
import dk.ixmerex.foldersync.services.AccountAccessService
import dk.ixmerex.foldersync.services.AccountService
import dk.ixmerex.foldersync.services.AnalyticsService
import dk.ixmerex.foldersync.services.AppAuthCallbackService
import dk.ixmerex.foldersync.services.DbTest
import dk.ixmerex.foldersync.services.DesktopPermissionsManager
import dk.ixmerex.foldersync.services.DesktopStorageLocationsService
import dk.ixmerex.foldersync.services.FileOperationsService
import dk.ixmerex.foldersync.services.PermissionService
import dk.ixmerex.foldersync.services.SettingsService
import dk.ixmerex.foldersync.services.stub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class OnboardingAccountScreensTest : DbTest() {
    @get:Rule
    val compose = createComposeRule()

    /** Preferences in a map (getX/setX share "X"). */
    private val stored = mutableMapOf<String, Any?>("AppName" to "FolderSync", "AppVersion" to "2.0.3")
    /**
     * Calls are routed by member name. A setter such as setOnBoardingVersion writes
     * stored["OnBoardingVersion"] with its first argument. Any other name reads the key left after
     * stripping the prefix, and gets null when that key is unset.
     */
    private val prefs = stub<PreferenceManager> { name, args ->
        val key = name.removePrefix("get").removePrefix("set")
        if (name.startsWith("set")) stored[key] = args[0] else stored[key]
    }

    /** The licence manager's calls; it answers "not licensed, no trial" and fails any server call. */
    private val licenceCalls = mutableListOf<String>()
    /**
     * Each call is recorded before anything else, so a call that then throws still appears in
     * licenceCalls; every member not listed below answers null.
     */
    private val licenses = stub<LicenseManager> { name, _ ->
        licenceCalls += name
        // Throwing here turns an unexpected activation, deactivation or trial start into a test
        // error instead of a silent null answer.
        if (name in listOf("activateLicenseKey", "deactivateLicense", "startTrial")) error("no licence call expected")
        null
    }
    private val analytics = stub<AnalyticsService> { _, _ -> Unit }
    private val settings = SettingsService(prefs, unused(), unused(), analytics)
    /**
     * Shared by the privacy and licensing view models in these tests, so both see show_in_wizard
     * set to true.
     */
    private val wizard = SavedStateHandle(mapOf("show_in_wizard" to true))

    /**
     * Walks welcome, privacy and then licensing by switching step from each screen's continue
     * callback. It checks that the onboarding version is written only when the privacy policy is
     * accepted, not on "Get started".
     */
    @Test
    fun wizardStoresTheOnboardingVersionTheStartChecks() {
        val privacy = PrivacyPolicyViewModel(wizard, prefs, accountService(), licenses, settings)
        // Because step is Compose state, assigning it from a callback recomposes setContent into
        // the next screen.
        var step by mutableStateOf("welcome")
        compose.setContent {
            when (step) {
                "welcome" -> WelcomeScreen(WelcomeViewModel(prefs, settings, analytics)) { step = "privacy" }
                "privacy" -> PrivacyPolicyScreen(privacy, {}, { step = "licensing" }, { step = "home" })
                else -> LicensingScreen(LicensingViewModel(wizard, licenses, analytics), {}, {})
            }
        }
        compose.onNodeWithText("Get started").performClick()
        compose.waitForIdle()
        // After the welcome screen the map still has no version key, so the read gives null.
        assertEquals(null, stored["OnBoardingVersion"])
        compose.onNodeWithText("Accept and continue").performClick()
        // Acceptance finishes asynchronously, so the test polls until a privacy callback changes
        // step. The next assertion requires the callback that leads to licensing, not the one that
        // sets "home".
        compose.waitUntil(5_000) { step != "privacy" }
        assertEquals("licensing", step)
        // MainViewModel shows onboarding while the stored version is below 1.
        assertTrue((stored["OnBoardingVersion"] as Int) >= 1)
        assertEquals(CHANGES_VERSION, stored["ChangesVersion"]) // so the wizard ends in the phase with the menu
        // The licence key label confirms that the last branch of the when is on screen.
        compose.onNodeWithText("Licence key").assertExists()
    }

    /**
     * Enters only spaces and presses Activate. The screen must show its validation message, and
     * licenceCalls must hold no activateLicenseKey, a call the stub would also have turned into an
     * error.
     */
    @Test
    fun licensingRefusesAnEmptyKeyBeforeAnyServerCall() {
        val licensing = LicensingViewModel(wizard, licenses, analytics)
        compose.setContent { LicensingScreen(licensing, {}, {}) }
        // Input is given only once the view model's state reports it is no longer busy.
        compose.waitUntil(5_000) { !licensing.state.value.busy }
        // hasSetTextAction matches the screen's one editable field; if it matched more than one
        // node, onNode would fail.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithText("Activate").performClick()
        compose.onNodeWithText("Enter a licence key").assertExists()
        assertFalse("activateLicenseKey" in licenceCalls)
    }

    /**
     * Saving with an empty name must show a message, block the create-folder-pair action and store
     * no account. After a name is typed, the same Save must store exactly one account with that
     * name.
     */
    @Test
    fun accountDetailsRefusesAMissingName() {
        val service = accountService()
        val storage = PermissionService(DesktopStorageLocationsService(DesktopPermissionsManager()))
        // With this handle the view model edits an account that is not yet in the database: the
        // list stays empty until a Save succeeds.
        val vm = AccountDetailsViewModel(
            SavedStateHandle(mapOf("accountId" to -1, "accountType" to "Dropbox")),
            service, unused(), accounts, AccountMapper(pairs, pairsV2), prefs, AccountAccessService(), settings, storage,
        )
        // Set only by the screen's create-folder-pair callback, which must not fire for an unsaved
        // account.
        var folderPairOn: Int? = null
        compose.setContent {
            AccountDetailsScreen(vm, FileSelectorViewModel(accounts, service, FileOperationsService(unused())), {}) {
                folderPairOn = it
            }
        }
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Enter a name for the account").assertExists()
        compose.onNodeWithText("Create folder pair").performClick()
        assertEquals(null, folderPairOn)
        // accounts is the repository inherited from DbTest, the same one the view model was given.
        assertTrue(accounts.getAccountsList().isEmpty())

        compose.onNode(hasSetTextAction()).performTextInput("Box")
        compose.onNodeWithText("Save").performClick()
        // Saving runs asynchronously; a non-null message marks it as done.
        compose.waitUntil(5_000) { vm.state.value.message != null }
        // single() also fails if the refused first Save had stored an account.
        assertEquals("Box", accounts.getAccountsList().single().name)
    }

    /**
     * Built over the DbTest account repository; its two unused() collaborators throw if the
     * account screens reach them.
     */
    private fun accountService() = AccountService(accounts, DesktopApiKeysManager(), unused(), unused(), AppAuthCallbackService())

    /**
     * Reified T lets the interface type be inferred at each call site, so one helper serves every
     * parameter; any call on the result throws, naming the member.
     */
    private inline fun <reified T : Any> unused(): T = stub { name, _ -> error("unexpected call $name") }
}
