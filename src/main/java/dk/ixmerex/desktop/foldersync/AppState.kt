/*
 * Runs the desktop app's lifecycle: configureApp starts the services held in Koin once, in a fixed
 * order, and startServer opens a local HTTP server on one of two fixed ports. That server takes
 * auth callbacks on "/", focus requests on "/onFocused" and liveness probes on "/heartbeat". A
 * second launch calls handleAlreadyRunning, which probes the same two ports in the same order and
 * asks the running copy to show itself. shutdown saves the window state and stops the services,
 * each in its own try block. The three fields keep startup from running twice and keep the server
 * so it can be stopped.
 */
package dk.ixmerex.desktop.foldersync

import androidx.compose.ui.window.WindowState

import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinUser

import dk.ixmerex.android.foldersync.lib.database.DatabaseHelper
import dk.ixmerex.android.providers.file.FileProvider
import dk.ixmerex.foldersync.automation.AutomationManager
import dk.ixmerex.foldersync.configuration.ApiKeysManager
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.exceptions.LoopbackPortNotAvailableException
import dk.ixmerex.foldersync.localization.LanguageHelper
import dk.ixmerex.foldersync.services.AccountService
import dk.ixmerex.foldersync.services.AnalyticsService
import dk.ixmerex.foldersync.services.AppStartupTasks
import dk.ixmerex.foldersync.services.AuthCallbackData
import dk.ixmerex.foldersync.services.DeviceInfoService
import dk.ixmerex.foldersync.services.ErrorReportingManager
import dk.ixmerex.foldersync.services.FileOperationsService
import dk.ixmerex.foldersync.services.ScheduledJobsManager
import dk.ixmerex.foldersync.sync.SyncManager
import dk.ixmerex.foldersync.webhooks.WebhookManager
import dk.ixmerex.kotlin.utils.helpers.AppDataPaths
import dk.ixmerex.kotlin.utils.helpers.UrlQueryParser
import dk.ixmerex.kotlin.utils.logging.AppLogger
import dk.ixmerex.resources.web.pages.ResponseBodyProvider

import java.awt.Desktop
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.Taskbar
import java.awt.desktop.OpenURIEvent
import java.io.File
import java.nio.file.Paths
import java.util.Locale

import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively

import org.http4k.client.JavaHttpClient
import org.http4k.core.HttpHandler
import org.http4k.core.Method
import org.http4k.core.Request
import org.http4k.core.Response
import org.http4k.core.Status
import org.http4k.routing.bind
import org.http4k.server.Http4kServer
import org.http4k.server.Jetty
import org.http4k.server.asServer
import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs

class AppState {

    /**
     * Set only as the last step of configureApp, so if an earlier step throws it stays false and a
     * later call repeats every step.
     */
    private var started: Boolean = false
    /**
     * Set before any port is tried and never reset, so startServer does its work at most once per
     * instance, even when both ports fail.
     */
    private var serverStarting: Boolean = false
    /**
     * Stays null until a port binds; shutdown stops it through a null-safe call.
     */
    private var server: Http4kServer? = null

    fun configureApp(
        onAppShown: () -> Unit
    ) {
        if (started) return
        setupMacOsMenu(onAppShown)
        // Runs before DatabaseHelper.initDb below, so a moved file is already in the AppData
        // folder when the database is initialized.
        migrateDatabaseToAppData()
        // Init services
        getKoin().get<DeviceInfoService>().init()
        getKoin().get<DatabaseHelper>().initDb()
        getKoin().get<ErrorReportingManager>().init()
        getKoin().get<AnalyticsService>().trackAppStarted()
        getKoin().get<WebhookManager>().init()
        val scheduledJobsManager = getKoin().get<ScheduledJobsManager>()
        val syncManager = getKoin().get<SyncManager>()
        val automationManager = getKoin().get<AutomationManager>()
        // The scheduler gets the same SyncManager and AutomationManager instances fetched above,
        // and automationManager.init runs only after this call.
        scheduledJobsManager.init(
            syncManager = syncManager,
            automationManager = automationManager,
        )
        syncManager.onUiActive()
        automationManager.init()
        LanguageHelper.init(getKoin().get<PreferenceManager>())
        // Must follow LanguageHelper.init, which receives the PreferenceManager; a tag such as
        // "da" gives Locale.forLanguageTag("da") as the JVM default.
        Locale.setDefault(Locale.forLanguageTag(LanguageHelper.getLanguageTag()))

        getKoin().get<AppStartupTasks>().initializeMonitoring()

        // The deep-link handler is registered before started is set, so a failure there leaves
        // started false.
        registerDeepLinkHandler()
        started = true
        AppLogger.i("AppState", "FolderSync Desktop started...")
    }

    @OptIn(ExperimentalPathApi::class)
    private fun migrateDatabaseToAppData() {
        // On other systems nothing is moved.
        if (hostOs == OS.Windows) {
            // Move db file to AppData folder on windows
            try {
                val userFolder = System.getProperty("user.home")
                val oldDbDirectory = File(File(userFolder, "FolderSync"), "database")
                val oldDbFile = File(oldDbDirectory, "foldersync.db")
                if (oldDbFile.exists()) {
                    val targetDirectory = File(
                        AppDataPaths.getAppDataFolder("FolderSync"),
                        "database"
                    )
                    val targetDbFile = File(targetDirectory, "foldersync.db")
                    // The target check keeps an existing AppData database from being overwritten;
                    // in that case the old file is left where it is.
                    if (oldDbFile.exists() && !targetDbFile.exists()) {
                        AppLogger.i("AppState", "Starting migrating of db file to AppData folder")
                        targetDirectory.mkdirs()
                        // Copy db file to AppData folder
                        oldDbFile.copyTo(targetDbFile)
                        // delete old db file
                        oldDbFile.delete()
                        // delete old database directory
                        oldDbDirectory.delete()
                        // File.delete above removes the directory only if it is empty; this
                        // removes whatever is left in it.
                        Paths.get(oldDbDirectory.absolutePath).deleteRecursively()
                        AppLogger.i("AppState", "Moved db file to AppData folder")
                        // The database is refreshed only after the copy, so it reads the file at
                        // the new path.
                        getKoin().get<DatabaseHelper>().refreshDatabase()
                        AppLogger.i("AppState", "Migrating db file to AppData folder complete")
                    }
                }
            } catch (e: Exception) {
                // Any failure is only logged and startup continues, which may leave a partial copy
                // or the old file in place.
                AppLogger.e("AppState", e, "Error migrating database on windows")
            }
        }
    }

    fun startServer(onAppShown: () -> Unit) {

        if (serverStarting) {
            return
        }
        serverStarting = true

        try {
            // If 49734 cannot be bound, 15217 is tried; a failure on that port propagates out of
            // startServer.
            startServerOnPort(onAppShown, 49734)
        } catch (e: LoopbackPortNotAvailableException) {
            startServerOnPort(onAppShown, 15217)
        }
    }

    private fun startServerOnPort(onAppShown: () -> Unit, port: Int) {

        val apiKeysManager = getKoin().get<ApiKeysManager>()
        try {
            // Start web server so we can receive oauth callbacks
            // on a loopback address on the device
            apiKeysManager.setLoopbackAddress("http://127.0.0.1:$port")
            apiKeysManager.setLoopbackAddressLocalhost("http://localhost:$port")

            val routes = arrayOf(
                "/" bind Method.GET to ::handleRootRequest,
                "/onFocused" bind Method.POST to handleFocusRequest(onAppShown),
                "/heartbeat" bind Method.POST to ::handleHeartbeatRequest,
            )
            // Jetty binds the port here; a bind failure is caught below.
            server = org.http4k.routing.routes(*routes).asServer(Jetty(port)).start()
            AppLogger.i("AppState", "Set loopback address for port: $port")
        } catch (e: Exception) {
            AppLogger.w("AppState", e, "Error starting web server on port $port")
            // Every exception becomes this type, which is the only one startServer catches to try
            // the fallback port.
            throw LoopbackPortNotAvailableException(port)
        }
    }

    private fun handleRootRequest(request: Request): Response {
        // A blank query is answered with the same HTML page but no callback.
        if (request.uri.query.isNotBlank()) {
            handleAuthCallback(request.uri.query)
            // The query holds the auth code, so it is not written to the log
            AppLogger.i("AppState", "Loopback request query received")
        }
        return Response(Status.OK).body(ResponseBodyProvider.html().provideBody())
    }

    /**
     * Builds a handler that ignores the request and calls the callback given to startServer.
     */
    private fun handleFocusRequest(onAppShown: () -> Unit): HttpHandler =
        { onAppShown(); Response(Status.OK) }

    private fun handleHeartbeatRequest(request: Request): Response {
        // The body must match exactly the text compared in isHeartbeatAlive, or a running copy is
        // not recognised.
        return Response(Status.OK).body("FolderSync Desktop running")
    }

    private fun handleAuthCallback(queryString: String) {
        val query = UrlQueryParser.parseQueryString(queryString)
        // A missing code becomes an empty string; the other fields stay null when absent.
        val code = query["code"].orEmpty()
        val hostName = query["hostname"]
        val error = query["error"]
        val errorDescription = query["error_description"]
        val errorUri = query["error_uri"]
        getKoin().get<AccountService>()
            .handleAuthCallback(
                AuthCallbackData(
                    codeOrToken = code,
                    hostname = hostName,
                    error = error,
                    errorDescription = errorDescription,
                    errorUri = errorUri
                )
            )
    }

    /**
     * Each step has its own try block, so one failure does not skip the rest; the server is
     * stopped before the database checkpoint, and the analytics event comes last.
     */
    fun shutdown(windowState: WindowState) {
        try {
            getKoin().get<DesktopPreferences>().apply {
                setWindowPlacement(windowState.placement)
                setWindowPosition(windowState.position)
                setWindowWidth(windowState.size.width.value)
                setWindowHeight(windowState.size.height.value)
            }
        } catch (e: Exception) {
            AppLogger.e("AppState", e, "Error saving window state")
        }
        try {
            getKoin().get<FileProvider>().cleanUpTemp()
        } catch (e: Exception) {
            AppLogger.e("AppState", e, "Error cleaning temp folder")
        }
        try {
            getKoin().get<FileOperationsService>().shutdown()
        } catch (e: Exception) {
            AppLogger.e("AppState", e, "Error shutting down locations service")
        }
        try {
            getKoin().get<ScheduledJobsManager>().shutdown()
        } catch (e: Exception) {
            AppLogger.e("AppState", e, "Error shutting down scheduled jobs")
        }
        try {
            server?.stop()
        } catch (e: Exception) {
            AppLogger.e("AppState", e, "Error shutting down web server")
        }
        try {
            getKoin().get<DatabaseHelper>().doCheckpoint()
        } catch (e: Exception) {
            AppLogger.e("AppState", e, "Error closing database")
        }
        try {
            getKoin().get<AnalyticsService>().trackEvent("Application-Shutdown")
        } catch (e: Exception) {
            AppLogger.e("AppState", e, "Error logging shutdown event")
        }
    }

    fun handleAlreadyRunning(onAppShown: () -> Unit) {
        // Any failure, such as nothing listening on either port, ends silently without calling
        // onAppShown.
        try {
            val client = JavaHttpClient()
            // onAppShown runs only for the first port whose heartbeat answered with the expected
            // text.
            if (client.isHeartbeatAlive(49734)) {
                client.focusExistingWindow(49734)
                onAppShown()
            } else if (client.isHeartbeatAlive(15217)) {
                client.focusExistingWindow(15217)
                onAppShown()
            }
        } catch (e: Exception) {
        }
    }

    private fun HttpHandler.isHeartbeatAlive(port: Int): Boolean {
        val response =
            this(Request(Method.POST, "http://127.0.0.1:$port/heartbeat"))
        // Any other body, for example from another program on that port, counts as not alive.
        return response.bodyString() == "FolderSync Desktop running"
    }

    private fun HttpHandler.focusExistingWindow(port: Int) {
        // Windows first brings the window forward itself; everywhere the running instance is asked
        // to show itself. The caller still calls onAppShown.
        if (hostOs == OS.Windows) {
            val user32 = User32.INSTANCE
            val windowTitle = "FolderSync Desktop".uppercase()
            val windowHandle = user32.FindWindow(null, windowTitle)
            // If no window matches the uppercased title, nothing happens on Windows, and the
            // /onFocused request is not sent either.
            if (windowHandle != null) {
                try {
                    user32.ShowWindow(windowHandle, WinUser.SW_SHOWNORMAL)
                    this(Request(Method.POST, "http://127.0.0.1:$port/onFocused"))
                } catch (e: Exception) {
                    // ignore
                }
            }
        } else {
            this(Request(Method.POST, "http://127.0.0.1:$port/onFocused"))
        }
    }

    private fun setupMacOsMenu(onAppShown: () -> Unit) {
        when (hostOs) {
            OS.MacOS -> {
                // Set before the taskbar menu is built.
                System.setProperty("apple.awt.enableTemplateImages", "true")
                val taskbar = Taskbar.getTaskbar()
                taskbar.menu = PopupMenu()
                // The menu's single entry calls onAppShown when chosen.
                taskbar.menu.add(MenuItem("FolderSync Desktop").apply {
                    addActionListener {
                        onAppShown()
                    }
                })
            }
            else -> {

            }
        }
    }

    private fun registerDeepLinkHandler() {
        try {
            val desktop = Desktop.getDesktop()
            // The handler is set only when the action is supported; the catch covers getDesktop
            // throwing on systems without desktop support.
            if (desktop.isSupported(Desktop.Action.APP_OPEN_URI)) {
                desktop.setOpenURIHandler { event -> onOpenUri(event) }
            }
        } catch (e: UnsupportedOperationException) {
            AppLogger.d("AppState", "setOpenURIHandler is unsupported")
        }
    }

    private fun onOpenUri(event: OpenURIEvent) {
        event.uri?.let { uri ->
            val url = uri.toString()
            // Matched by substring over the whole URI text; only this form passes its query on as
            // an auth callback.
            if (url.contains("foldersync-desktop://oauth-return")) {
                // The url holds the auth code, so it is not written to the log
                AppLogger.i("AppState", "Received oauth-return url")
                handleAuthCallback(uri.query)
            }
        }
        // Logged for every event, including a null URI or one that did not match.
        AppLogger.d("AppState", "Deeplink received")
    }
}
