/*
 * Builds the main desktop window content: a title bar with notifications and a theme toggle, an
 * optional access prompt that blocks everything else, and a collapsible side menu beside the
 * navigation host. MainScreen owns the one NavController. It reads the highlighted menu entry back
 * from that controller's back stack and turns navigation requests found in DesktopUiState into
 * navigate calls. User intents leave through onEvent as UiEvent values, and come back as a new
 * DesktopUiState that drives the next recomposition. NavigationUi draws the menu and reports
 * clicks as Route values, which MainScreen turns into navigation.
 */
package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.useResource
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.zIndex
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import dev.icerock.moko.resources.compose.stringResource
import dk.ixmerex.android.foldersync.compose.styling.Spacing
import dk.ixmerex.android.foldersync.compose.widgets.AppLogo
import dk.ixmerex.android.foldersync.compose.widgets.CrossPlatformTooltip
import dk.ixmerex.android.foldersync.compose.widgets.MenuItem
import dk.ixmerex.android.foldersync.login.LoginViewModel
import dk.ixmerex.desktop.foldersync.main.AppPhase
import dk.ixmerex.desktop.foldersync.main.DesktopUiState
import dk.ixmerex.desktop.foldersync.main.NavigationEvent
import dk.ixmerex.desktop.foldersync.main.UiEvent
import dk.ixmerex.foldersync.lib.localization.MR
import dk.ixmerex.foldersync.services.NotificationData
import dk.ixmerex.foldersync.services.NotificationType
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.window.DecoratedWindowScope

/**
 * Each of these helpers forwards one fixed UiEvent through the given callback and keeps no state
 * of its own.
 */
private fun emitToggleNightMode(onEvent: (UiEvent) -> Unit) { onEvent(UiEvent.ToggleNightMode) }

private fun emitMarkNotificationsAsRead(onEvent: (UiEvent) -> Unit) { onEvent(UiEvent.MarkNotificationsAsRead) }

private fun emitClearNotifications(onEvent: (UiEvent) -> Unit) { onEvent(UiEvent.ClearNotifications) }

/**
 * Each menu entry maps to exactly one route.
 */
private fun emitHomeRouteClicked(onItemSelected: (Route) -> Unit) { onItemSelected(Route.Home) }

private fun emitFoldersClicked(onItemSelected: (Route) -> Unit) { onItemSelected(Route.FolderPairs) }

private fun emitAccountsClicked(onItemSelected: (Route) -> Unit) { onItemSelected(Route.Accounts) }

private fun emitFilesClicked(onItemSelected: (Route) -> Unit) { onItemSelected(Route.Files) }

private fun emitAutomationClicked(onItemSelected: (Route) -> Unit) { onItemSelected(Route.Automation) }

private fun emitAboutClicked(onItemSelected: (Route) -> Unit) { onItemSelected(Route.About) }

/**
 * The notification is passed on unchanged, so the event handler can tell which notification to
 * cancel.
 */
private fun emitCancelNotification(onEvent: (UiEvent) -> Unit, notificationData: NotificationData) =
    onEvent(UiEvent.CancelNotification(notificationData))

/**
 * The task id is forwarded as given, with no check that such a task exists.
 */
private fun emitCancelTask(onEvent: (UiEvent) -> Unit, taskId: Int) =
    onEvent(UiEvent.CancelTask(taskId))

/**
 * Sends the negation of the current flag, so a collapsed menu (true) emits
 * SetMainMenuCollapsed(false). The menu only changes once the new value returns as
 * state.mainMenuCollapsed.
 */
private fun emitCompactToggled(onEvent: (UiEvent) -> Unit, mainMenuCollapsed: Boolean) =
    onEvent(UiEvent.SetMainMenuCollapsed(!mainMenuCollapsed))

/**
 * Declared on DecoratedWindowScope because the title bar needs the window scope, which is handed
 * on as scope = this.
 */
@Composable
fun DecoratedWindowScope.MainScreen(
    state: DesktopUiState,
    loginModel: LoginViewModel,
    onLoginCompleted: () -> Unit,
    onEvent: (UiEvent) -> Unit
) {
    // This single remembered controller is shared by the navigation-request effect, notification
    // clicks, menu selection and the nav host, so every navigation in the window goes through it.
    val navController = rememberNavController()
    // Root until the nav host has a destination. Read from the back stack, so every destination
    // change recomposes with the highlighted menu entry in line with it.
    val currentEntry by navController.currentBackStackEntryAsState()
    val selection = Route.fromRoute(currentEntry?.destination?.route)

    // Runs again whenever state.uiEvent changes. The request is reset before navigating so that
    // it counts as handled, and a null event does nothing.
    LaunchedEffect(state.uiEvent) {
        when (state.uiEvent) {
            is NavigationEvent.ShowPreferences -> {
                onEvent(UiEvent.ResetUiEvent)
                // Each request pushes a new destination, and the menu highlight then follows from
                // the back-stack read above.
                navController.navigate(Route.Settings.route)
            }
            is NavigationEvent.ShowLicensing -> {
                onEvent(UiEvent.ResetUiEvent)
                navController.navigate(Route.Licensing.route)
            }
            null -> {}
        }
    }

    // The title bar is composed before the access-prompt check, so it stays visible and usable
    // even while the prompt hides the rest.
    TitleBarView(
        scope = this,
        themeSelection = state.themeLightSelection,
        notifications = state.notifications,
        onThemeClick = { emitToggleNightMode(onEvent) },
        onNotificationSelect = { notification ->
            when (val type = notification.type) {
                is NotificationType.AnalyzeSyncFinished -> {
                    // Builds "<TaskResult route>/<task id>". Clicking any other
                    // notification type does nothing.
                    navController.navigate("${Route.TaskResult.route}/${type.taskId}")
                }
                is NotificationType.SyncFinished -> {
                    // Builds "<SyncLog route>/<folder pair version>/<sync log id>". For example,
                    // log 42 of a v2 pair gives ".../2/42". The version comes from the sync log,
                    // not from the notification itself.
                    navController.navigate("${Route.SyncLog.route}/${type.syncLog.folderPairVersion.value}/${type.syncLogId}")
                }
                else -> { }
            }
        },
        onNotificationDismiss = { notification -> emitCancelNotification(onEvent, notification) },
        onNotificationBoxClick = { emitMarkNotificationsAsRead(onEvent) },
        onPopupDismissAll = { emitClearNotifications(onEvent) },
        onNotificationRemoved = { emitCancelTask(onEvent, it) }
    )

    // With a PIN set, nothing else shows until it is entered
    if (state.showAccessPrompt) {
        AccessPrompt(loginModel, onLoginCompleted)
        // Returning here skips NavigationUi, so the menu and the nav host are not composed while
        // the prompt is showing.
        return
    }

    // A menu click only calls navigate. The highlighted entry is not set from the click but from
    // the resulting back-stack change.
    NavigationUi(
        title = state.appName,
        trial = state.isTrial,
        selected = selection,
        compact = state.mainMenuCollapsed,
        mainMenuShown = state.mainMenuShown,
        onEvent = onEvent,
        onItemSelected = { navController.navigate(it.route) }
    ) {
        // The start destination is recomputed from state.startDestination on every composition of
        // this block.
        folderSyncNavHost(
            Modifier.fillMaxWidth(),
            navController,
            getRoute(state.startDestination)
        )
    }
}

/**
 * Maps the app phase to its start route. Licensing alone adds a query parameter, giving
 * "<Licensing route>?show_in_wizard=true". The when has no else branch, so a new AppPhase value
 * must get a case here.
 */
private fun getRoute(startDestination: AppPhase) = when (startDestination) {
    AppPhase.Onboarding -> Route.Welcome.route
    AppPhase.Changelog -> Route.Changelog.route
    AppPhase.Normal -> Route.HomeRoot.route
    AppPhase.Licensing -> Route.Licensing.route + "?show_in_wizard=true"
}

@Composable
private fun NavigationUi(
    title: String,
    trial: Boolean,
    selected: Route,
    compact: Boolean,
    mainMenuShown: Boolean,
    onEvent: (UiEvent) -> Unit,
    onItemSelected: (Route) -> Unit,
    content: @Composable () -> Unit
) {
    // Both widths are remembered with compact as the key, so each change of compact resets them to
    // collapsed or expanded spacing. They serve as the menu column's start and end padding.
    var mainMenuWidth by remember(compact) { mutableStateOf(if (compact) Spacing.collapsed else Spacing.expanded) }
    var subMenuWidth by remember(compact) { mutableStateOf(if (compact) Spacing.collapsed else Spacing.expanded) }

    // Runs again whenever the selected route changes. For the six top-level menu routes it emits
    // CheckOnboardingState. Any other route, such as Settings or Licensing, emits nothing.
    LaunchedEffect(selected) {
        when (selected) {
            is Route.Home,
            is Route.About,
            is Route.Files,
            is Route.Accounts,
            is Route.FolderPairs,
            is Route.Automation -> onEvent(UiEvent.CheckOnboardingState)
            else -> {}
        }
    }

    Row {
        // Without the menu, the content box below is the only child of the row and takes all of
        // its width.
        if (mainMenuShown) {
            // IntrinsicSize.Min sizes the column to the narrowest width its children allow, and
            // zIndex(5f) draws it above the content box wherever the two overlap.
            Column(
                modifier = Modifier
                    .width(IntrinsicSize.Min)
                    .fillMaxHeight()
                    .background(MaterialTheme.colorScheme.background)
                    .zIndex(5f)
                    .padding(
                        top = Spacing.expanded,
                        bottom = Spacing.collapsed,
                        start = mainMenuWidth,
                        end = subMenuWidth
                    )
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = Spacing.small, horizontal = Spacing.collapsed),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AppLogo(Modifier.size(Spacing.expanded), {})
                    // Only the title fades in and out with compact, while the logo beside it stays
                    // visible in both states.
                    AnimatedVisibility(
                        visible = !compact,
                        enter = fadeIn(),
                        exit = fadeOut()
                    ) {
                        Row {
                            Spacer(modifier = Modifier.width(Spacing.collapsed))
                            Text(
                                text = title,
                                color = MaterialTheme.colorScheme.onBackground,
                                maxLines = 1,
                                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(Spacing.expanded))

                // Each entry is highlighted by a type check of selected against its own route, so
                // at most one of the six entries is selected at a time.
                DesktopMenuItem(
                    name = stringResource(MR.strings.home),
                    icon = Icons.Default.Home,
                    mainMenuCollapsed = compact,
                    selected = selected is Route.Home,
                    onClick = { emitHomeRouteClicked(onItemSelected) }
                )
                Spacer(modifier = Modifier.height(Spacing.small))
                DesktopMenuItem(
                    name = stringResource(MR.strings.folderPairs),
                    icon = Icons.Default.Folder,
                    mainMenuCollapsed = compact,
                    selected = selected is Route.FolderPairs,
                    onClick = { emitFoldersClicked(onItemSelected) }
                )
                Spacer(modifier = Modifier.height(Spacing.small))
                DesktopMenuItem(
                    name = stringResource(MR.strings.accounts),
                    icon = Icons.Default.AccountCircle,
                    mainMenuCollapsed = compact,
                    selected = selected is Route.Accounts,
                    onClick = { emitAccountsClicked(onItemSelected) }
                )
                Spacer(modifier = Modifier.height(Spacing.small))
                DesktopMenuItem(
                    name = stringResource(MR.strings.files),
                    icon = Icons.Default.List,
                    mainMenuCollapsed = compact,
                    selected = selected is Route.Files,
                    onClick = { emitFilesClicked(onItemSelected) }
                )
                Spacer(modifier = Modifier.height(Spacing.small))
                DesktopMenuItem(
                    name = stringResource(MR.strings.automation),
                    icon = Icons.Default.Sync,
                    mainMenuCollapsed = compact,
                    selected = selected is Route.Automation,
                    onClick = { emitAutomationClicked(onItemSelected) }
                )
                Spacer(modifier = Modifier.height(Spacing.small))
                DesktopMenuItem(
                    name = stringResource(MR.strings.about),
                    icon = Icons.Default.Info,
                    mainMenuCollapsed = compact,
                    selected = selected is Route.About,
                    onClick = { emitAboutClicked(onItemSelected) }
                )

                // The weighted spacer takes all leftover height, pushing the trial label and the
                // collapse toggle to the bottom of the column.
                Spacer(modifier = Modifier.weight(1f))

                // Shown only when state.isTrial is true. The label sits just above the collapse
                // toggle.
                if (trial) {
                    Text(
                        text = "Trial version",
                        color = MaterialTheme.colorScheme.error
                    )
                }

                Row {
                    // The arrow points right while collapsed and left while expanded, showing the
                    // direction the menu will move when clicked.
                    IconButton(
                        onClick = { emitCompactToggled(onEvent, compact) },
                        content = {
                            Icon(
                                if (compact) Icons.AutoMirrored.Filled.KeyboardArrowRight
                                else Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                                "expand/collapse",
                                tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)
                            )
                        }
                    )
                }
            }
        }
        // weight(1f) gives the content box all the row width left after the menu column, and
        // fillMaxHeight stretches it to the full window height.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(MaterialTheme.colorScheme.background)
        ) {
            content()
        }
    }
}

/**
 * Wraps the shared MenuItem in a CrossPlatformTooltip whose text is the entry's name. Every
 * argument is passed through to MenuItem unchanged.
 */
@Composable
fun DesktopMenuItem(
    name: String,
    icon: ImageVector,
    mainMenuCollapsed: Boolean,
    selected: Boolean,
    onClick: () -> Unit
) {
    CrossPlatformTooltip(name) {
        MenuItem(
            name = name,
            icon = icon,
            mainMenuCollapsed = mainMenuCollapsed,
            selected = selected,
            onClick = onClick
        )
    }
}

/**
 * Loads an SVG from the resources at a fixed density of 1 rather than the screen's. useResource
 * closes the stream once the painter is built, even if loading throws.
 */
fun painterResource(
    resourcePath: String,
): Painter {
    // The painter is built inside the block, so it must take everything it needs from the stream
    // before useResource closes it.
    return useResource(resourcePath) { stream ->
        loadSvgPainter(stream, Density(1f))
    }
}
