/*
 * Starts the desktop app: DI is built when the file loads, a second instance is turned away, and
 * then a Compose application configures the app, starts a server, hooks the OS quit request and
 * the tray, and draws one themed decorated window. One MutableState for window visibility is
 * shared by the configure and server callbacks, the quit handler and the tray items, and any of
 * them can bring the window back. Every exit path in this file goes through exitAppAfterSave, so
 * shutdown always runs before exitApplication. Theme and tray state are read again from the view
 * model's state on each recomposition.
 */
package dk.ixmerex.desktop.foldersync

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberWindowState
import coil3.compose.setSingletonImageLoaderFactory
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.widgets.ErrorWindow
import dk.ixmerex.android.foldersync.login.LoginViewModel
import dk.ixmerex.desktop.foldersync.di.start
import dk.ixmerex.desktop.foldersync.navigation.MainScreen
import dk.ixmerex.desktop.foldersync.navigation.painterResource as loadPainter
import dk.ixmerex.desktop.foldersync.source.create
import dk.ixmerex.desktop.foldersync.tray.SystemTray
import dk.ixmerex.desktop.foldersync.tray.TrayItem
import dk.ixmerex.desktop.foldersync.main.UiEvent as DesktopUiAction
import dk.ixmerex.desktop.foldersync.main.DesktopUiState
import dk.ixmerex.desktop.foldersync.main.MainViewModel
import dk.ixmerex.desktop.foldersync.main.UiDialog
import dk.ixmerex.desktop.foldersync.navigation.ExitDialog
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.domain.models.ThemeSelection
import dk.ixmerex.foldersync.extensions.toStackTraceString
import dk.ixmerex.kotlin.foundation.utils.logging.AppLogger
import dk.ixmerex.shared.generated.resources.Res
import io.sentry.kotlin.multiplatform.Sentry
import java.awt.Desktop
import java.awt.desktop.QuitResponse
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.intui.standalone.theme.IntUiTheme
import org.jetbrains.jewel.intui.standalone.theme.darkThemeDefinition
import org.jetbrains.jewel.intui.standalone.theme.lightThemeDefinition
import org.jetbrains.jewel.intui.window.styling.dark
import org.jetbrains.jewel.intui.window.styling.light
import org.jetbrains.jewel.intui.window.decoratedWindow
import org.jetbrains.jewel.ui.ComponentStyling
import org.jetbrains.jewel.window.DecoratedWindow
import org.jetbrains.jewel.window.styling.TitleBarStyle
import org.koin.core.Koin

/**
 * Top-level initializer, so start() runs when the file's class loads, before main's body and
 * before the already-running check.
 */
private val koin = start().koin
/**
 * Gives other code the same container that main uses.
 */
fun getKoin(): Koin = koin

const val windowTitle = "FolderSync Desktop"
const val mainTag = "Main"

// ─── Helpers ────────────────────────────────────────────────────────────

private val MutableState<Boolean>.isWindowVisible: Boolean get() = value
private fun MutableState<Boolean>.setVisible(visible: Boolean) { value = visible }
private fun MutableState<Boolean>.showWindow() = setVisible(true)

private val MutableState<ThemeSelection>.readThemeSelection: ThemeSelection get() = value
private val WindowState.isWindowMinimized: Boolean get() = isMinimized

/**
 * Only System depends on the OS setting: System with isSystemDark true gives Dark, and with false
 * gives Light. Dark or Light pass through unchanged.
 */
private fun resolveTheme(uiState: DesktopUiState, isSystemDark: Boolean): ThemeSelection {
    return if (uiState.themeLightSelection == ThemeSelection.System) {
        if (isSystemDark) ThemeSelection.Dark else ThemeSelection.Light
    } else {
        uiState.themeLightSelection
    }
}

/**
 * Shutdown takes the current window state and runs before exitApplication ends the composition.
 */
private fun AppState.exitAppAfterSave(windowSettings: WindowState, scope: ApplicationScope) {
    shutdown(windowSettings)
    scope.exitApplication()
}

// ─── Main Entry Point ───────────────────────────────────────────────────

fun main() {
    // The variable being set marks a sandboxed run. In that case JNA unpacking is turned off, and
    // JNA and SQLite look for native libraries in the bundled resources directory.
    if (System.getenv("APP_SANDBOX_CONTAINER_ID") != null) {
        val resDir = File(System.getProperty("compose.application.resources.dir"))
        System.setProperty("jna.nounpack", "true")
        System.setProperty("jna.boot.library.path", resDir.absolutePath)
        System.setProperty("jna.library.path", resDir.absolutePath)
        System.setProperty("org.sqlite.lib.path", resDir.absolutePath)
    }

    val appState = AppState()
    // If another instance is already running, the callback ends the process with status 0 before
    // any window is built.
    appState.handleAlreadyRunning {
        exitProcess(0)
    }

    // Both objects are read once, outside the application block, and used for the window's start
    // state.
    val preferenceManager = koin.get<PreferenceManager>()
    val windowPrefs = koin.get<WindowPrefs>()
    val tray = SystemTray

    application {
        // The window starts visible unless start-minimized-to-tray is on and a tray exists.
        // Without a tray, a hidden window could not be reopened. remember keeps this state across
        // recompositions.
        val windowVisibility = remember { mutableStateOf(!preferenceManager.startMinimizedToTray || !isTraySupported) }
        val windowState = rememberWindowState(
            placement = windowPrefs.placement(),
            position = windowPrefs.position(),
            width = windowPrefs.width(),
            height = windowPrefs.height(),
        )

        // ── App init ───────────────────────────────────────────────────
        try {
            // On failure, the error is logged and sent to Sentry, and only an ErrorWindow is
            // shown, whose dismiss exits. The return skips the view models, the tray and the main
            // window.
            appState.configureApp {
                windowVisibility.showWindow()
            }
        } catch (e: Exception) {
            AppLogger.e(mainTag, e, "Error in configureApp")
            Sentry.captureException(e)
            ErrorWindow(
                title = windowTitle,
                message = "Error starting application",
                ok = stringResource(Res.string.ok),
                onDismiss = { appState.exitAppAfterSave(windowState, this@application) },
                details = e,
                stackTrace = e.toStackTraceString(),
            )
            return@application
        }

        // ── ViewModels ─────────────────────────────────────────────────
        val mainViewModel = getKoin().get<MainViewModel>()
        val loginModel = getKoin().get<LoginViewModel>()

        try {
            // The callback shows the window and clears the minimized flag. A failure here goes to
            // the view model's error handling instead of aborting startup.
            appState.startServer {
                windowVisibility.showWindow()
                mainViewModel.isMinimized(false)
            }
        } catch (e: Exception) {
            mainViewModel.handleError(e)
        }

        setSingletonImageLoaderFactory { context ->
            create(context, true)
        }

        // Desktop.getDesktop() is available on JVM desktops, but the quit handler is only set
        // where the platform supports it.
        val desktop = Desktop.getDesktop()
        if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            // The OS quit request is always refused with cancelQuit. The window is shown and
            // ExitApplication is sent instead, so the app only ends through exitAppAfterSave.
            desktop.setQuitHandler { _, response: QuitResponse ->
                windowVisibility.showWindow()
                mainViewModel.isMinimized(false)
                mainViewModel.handleEvent(DesktopUiAction.ExitApplication)
                response.cancelQuit()
            }
        }

        // ── Tray setup ─────────────────────────────────────────────────
        val openItem = TrayItem(stringResource(Res.string.tray_open), 'f') {
            windowVisibility.showWindow()
            mainViewModel.isMinimized(false)
        }

        val items = listOf(
            TrayItem(stringResource(Res.string.tray_open), 'f') {
                windowVisibility.showWindow()
                mainViewModel.isMinimized(false)
            },
            TrayItem(stringResource(Res.string.preferences_change_theme), 's') {
                mainViewModel.cycleTheme()
            },
            TrayItem(stringResource(Res.string.tray_exit), 'q') {
                appState.exitAppAfterSave(windowState, this@application)
            },
        )

        tray.initialize(openItem, items)

        // ── Main window ────────────────────────────────────────────────
        val painter = loadPainter("images/icon_foldersync.svg")
        val uiState by mainViewModel.state.collectAsState()
        val isDarkTheme = isSystemInDarkTheme()
        // Recomputed only when uiState.themeLightSelection changes; System resolves against the dark-mode value
        // read in that composition.
        val uiTheme = remember(uiState.themeLightSelection) {
            mutableStateOf(resolveTheme(uiState, isDarkTheme))
        }

        // Only Dark selects the dark definitions, and Light falls back to the light ones. uiTheme
        // never holds System here, because resolveTheme has already mapped it.
        val intUiTheme = if (uiTheme.readThemeSelection == ThemeSelection.Dark) {
            JewelTheme.darkThemeDefinition()
        } else {
            JewelTheme.lightThemeDefinition()
        }
        // The title bar style is picked from the same selection, so the window chrome matches the
        // component theme.
        val decorationStyle = if (uiTheme.readThemeSelection == ThemeSelection.Dark) {
            ComponentStyling.decoratedWindow(titleBarStyle = TitleBarStyle.dark())
        } else {
            ComponentStyling.decoratedWindow(titleBarStyle = TitleBarStyle.light())
        }

        IntUiTheme(
            theme = intUiTheme,
            styling = decorationStyle,
        ) {
            // Closing the window exits the app instead of hiding it.
            DecoratedWindow(
                onCloseRequest = { appState.exitAppAfterSave(windowState, this@application) },
                state = windowState,
                visible = windowVisibility.isWindowVisible,
                title = windowTitle,
                icon = painter,
            ) {
                // Reports every change of the minimized state to the view model
                LaunchedEffect(Unit) {
                    // snapshotFlow emits when isMinimized changes. launchIn ties collection to
                    // this effect, which is keyed on Unit so it starts once per window composition
                    // and is cancelled when the window leaves it.
                    snapshotFlow { windowState.isWindowMinimized }
                        .onEach(mainViewModel::isMinimized)
                        .launchIn(this)
                }
                MainScreen(uiState, loginModel, mainViewModel::dismissDialog, mainViewModel::handleEvent)
                // The dialog is shown only while the state asks for it. Exit saves and quits, and
                // cancel sends ResetUiEvent.
                if (uiState.uiDialog == UiDialog.ExitDialog) {
                    ExitDialog(
                        onExit = { appState.exitAppAfterSave(windowState, this@application) },
                        onCancel = { mainViewModel.handleEvent(DesktopUiAction.ResetUiEvent) },
                    )
                }
            }
        }

        // ── Update tray state ──────────────────────────────────────────
        if (tray.isSupported()) {
            // Examples: a hidden window in trial gives true; closeToTray gives true whatever the
            // visibility; a visible non-trial window without closeToTray gives false.
            val shouldShowTray =
                (!windowVisibility.isWindowVisible && uiState.isTrial) || uiState.closeToTray
            // An enabled tray gets the computed visibility. Otherwise the value only sets the
            // enabled flag, so showTray waits for a later recomposition.
            if (tray.isEnabled()) {
                tray.showTray(shouldShowTray, this@application)
            } else {
                tray.setEnabled(shouldShowTray)
            }
        }
    }
}
