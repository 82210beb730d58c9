/*
 * Builds the app's navigation graph. A root NavHost holds nested graphs for home, folder pairs,
 * accounts, files and about, and places the other screens directly under the root. Each
 * destination maps a route pattern, with path and query placeholders, to a screen. It resolves the
 * screen's view model through Koin and passes lambdas that turn user actions into navigate or
 * popBackStack calls on the one shared NavHostController. All navigation uses strings built from
 * Route values, so every string built here has to match a pattern registered in this graph.
 */
package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.navigation.navigation
import dk.ixmerex.android.foldersync.fileselector.FileSelectorViewModel
import dk.ixmerex.android.foldersync.ui.accounts.AccountDetailsScreen
import dk.ixmerex.android.foldersync.ui.accounts.AccountDetailsViewModel
import dk.ixmerex.android.foldersync.ui.accounts.AccountListScreen
import dk.ixmerex.android.foldersync.ui.accounts.AccountListViewModel
import dk.ixmerex.android.foldersync.ui.folderpairs.FolderPairCreateScreen
import dk.ixmerex.android.foldersync.ui.folderpairs.FolderPairCreateViewModel
import dk.ixmerex.android.foldersync.ui.folderpairs.FolderPairListScreen
import dk.ixmerex.android.foldersync.ui.folderpairs.FolderPairListViewModel
import dk.ixmerex.android.foldersync.ui.folderpairs.v1.FolderPairDetailsScreen
import dk.ixmerex.android.foldersync.ui.folderpairs.v1.FolderPairDetailsViewModel
import dk.ixmerex.android.foldersync.ui.folderpairs.v2.FolderPairV2DetailsScreen
import dk.ixmerex.android.foldersync.ui.folderpairs.v2.FolderPairV2DetailsViewModel
import dk.ixmerex.android.foldersync.ui.synclog.SyncLogDetailsScreen
import dk.ixmerex.android.foldersync.ui.synclog.SyncLogDetailsViewModel
import dk.ixmerex.android.foldersync.ui.synclog.SyncLogListScreen
import dk.ixmerex.android.foldersync.ui.synclog.SyncLogListViewModel
import dk.ixmerex.android.foldersync.utils.DefaultBannerLoader
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import org.koin.compose.viewmodel.koinViewModel

/**
 * The caller chooses the start destination. The host graph itself is registered under
 * Route.Root.route, and folderPairGraph and accountGraph look up that route with
 * getBackStackEntry. If the name changes here, those lookups throw at runtime.
 */
@Composable
fun folderSyncNavHost(
    modifier: Modifier,
    navController: NavHostController,
    startDestination: String
) {
    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier,
        route = Route.Root.route
    ) {
        // Navigating to HomeRoot opens Home first. SyncStatus and SyncQueue live in this nested
        // graph, but the folder pair screens also reach them by their plain routes.
        navigation(
            startDestination = Route.Home.route,
            route = Route.HomeRoot.route
        ) {

            composable(
                route = Route.Home.route
            ) {
                // A new route wrapper is built each time this lambda composes. It receives the
                // composable's animated content scope (this) and the NavBackStackEntry (it), the
                // same way the other wrappers below do.
                DashboardRouteContent(navController).DashboardContent(this, it)
            }

            composable(
                route = Route.SyncStatus.route
            ) {
                SyncStatusRouteContent(navController).SyncStatusContent(this, it)
            }

            composable(
                route = Route.SyncQueue.route
            ) {
                SyncQueueRoute(navController).Content(this, it)
            }

            composable(
                route = Route.SyncUpcoming.route
            ) {
                SyncUpcomingRoute(navController).Content(this, it)
            }

        }

        // These extension functions attach the folder pair and account nested graphs at root
        // level, so their destinations sit beside the home graph and can navigate into each other.
        folderPairGraph(navController)
        accountGraph(navController)

        navigation(
            startDestination = Route.Files.route,
            route = Route.FilesRoot.route
        ) {

            // When no value is supplied, the entry reads favoriteId as -1. The integer default
            // also makes Navigation treat the argument as an integer.
            composable(
                route = Route.Files.route,
                arguments = listOf(
                    navArgument("favoriteId") { defaultValue = -1 }
                )
            ) {
                FileManagerRoute(navController).Content(this, it)
            }
        }

        navigation(
            startDestination = Route.About.route,
            route = Route.AboutRoot.route
        ) {
            composable(
                route = Route.About.route
            ) {
                AboutScreenContent(navController).Content(this, it)
            }

            composable(
                route = Route.Settings.route
            ) {
                SettingsScreenContent(navController).Content(this, it)
            }

            // show_in_wizard is an optional query argument. A plain navigate to
            // Route.Permissions.route, as the sync log details screen does, still matches this
            // destination and yields false.
            composable(
                route = "${Route.Permissions.route}?show_in_wizard={show_in_wizard}",
                arguments = listOf(
                    navArgument("show_in_wizard") { defaultValue = false }
                )
            ) {
                PermissionsRoute(navController).Content(this, it)
            }
        }

        // taskId is a path segment, so callers must append the id after a slash. Its string
        // default also makes it a string argument.
        composable(
            route = "${Route.TaskResult.route}/{taskId}",
            arguments = listOf(
                navArgument("taskId") { defaultValue = "" }
            )
        ) {
            TaskRoute(navController = navController).Content(this, it)
        }

        composable(
            route = Route.Welcome.route
        ) {
            WelcomeRoute(navController).Content(this, it)
        }

        // This uses the same optional show_in_wizard query pattern as Permissions. Omitting the
        // query gives false.
        composable(
            route = "${Route.PrivacyPolicy.route}?show_in_wizard={show_in_wizard}",
            arguments = listOf(
                navArgument("show_in_wizard") { defaultValue = false }
            )
        ) {
            PrivacyPolicyRoute(navController).Content(this, it)
        }

        composable(
            route = Route.Automation.route
        ) {
            AutomationScreenRoute(navController = navController).Content(this, it)
        }

        // eventId is optional. Opening the route without ?eventId= gives the integer -1.
        composable(
            route = "${Route.AutomationLogs.route}?eventId={eventId}",
            arguments = listOf(
                navArgument("eventId") { defaultValue = -1 }
            )
        ) {
            AutomationLogListRoute(navController = navController).Content(this, it)
        }

        composable(
            route = Route.OpenSourceLicenses.route
        ) {
            OpenSourceLicensesRoute(navController).Content(this, it)
        }

        composable(
            route = Route.Changelog.route
        ) {
            ChangelogRoute(navController).Content(this, it)
        }

        composable(
            route = "${Route.Licensing.route}?show_in_wizard={show_in_wizard}",
            arguments = listOf(
                navArgument("show_in_wizard") { defaultValue = false }
            )
        ) {
            // Unlike its sibling routes, Licensing's Content receives only the back stack entry.
            // It is called inside with so that it resolves on the LicensingRoute instance.
            with(LicensingRoute(navController)) { Content(it) }
        }

        composable(
            route = Route.Debug.route
        ) {
            DebugRoute(navController = navController).Content(this, it)
        }

        composable(
            route = Route.Demo.route
        ) {
            DemoRoute(navController).Content(this, it)
        }

        composable(
            route = Route.ImportConfig.route
        ) {
            ImportConfigRoute(navController).Content(this, it)
        }

        // The sync log destinations are added straight to the root graph rather than inside a
        // nested graph.
        syncLogGraph(navController)
    }
}

/**
 * Registers the folder pair list, the V1 and V2 details screens and the create screen under
 * FolderPairsRoot, starting at the list. All destinations share one navController, and the create
 * flow hands off to whichever details screen matches the new pair's version.
 */
fun NavGraphBuilder.folderPairGraph(
    navController: NavHostController
) {
    navigation(
        startDestination = Route.FolderPairs.route,
        route = Route.FolderPairsRoot.route
    ) {

        composable(
            route = Route.FolderPairs.route
        ) {
            // The list view model is scoped to the root graph entry
            val parentEntry = remember(it) { navController.getBackStackEntry(Route.Root.route) }
            // The lambdas are positional. The first turns the sealed FolderPairInfo into a V1 or
            // V2 details route carrying isCopy; for example, a V2 pair with id 7 and isCopy true
            // gives "<FolderPairV2 route>/7?isCopy=true". The sync log lambda sends
            // folderPairVersion.value and the id, matching the query pattern in syncLogGraph.
            FolderPairListScreen(
                koinViewModel<FolderPairListViewModel>(viewModelStoreOwner = parentEntry),
                DefaultBannerLoader(),
                { folderPairInfo, isCopy ->
                    when (folderPairInfo) {
                        is FolderPairInfo.V1 -> navController.navigate("${Route.FolderPair.route}/${folderPairInfo.id}?isCopy=$isCopy")
                        is FolderPairInfo.V2 -> navController.navigate("${Route.FolderPairV2.route}/${folderPairInfo.id}?isCopy=$isCopy")
                    }
                },
                { navController.navigate(Route.CreateFolderPair.route) },
                { folderPairInfo ->
                    navController.navigate("${Route.SyncLogList.route}?folderPairVersion=${folderPairInfo.folderPairVersion.value}&folderPairId=${folderPairInfo.id}")
                },
                { navController.navigate(Route.SyncStatus.route) },
                { navController.navigate(Route.SyncQueue.route) },
                {}
            )
        }

        // folderPairId is an integer path argument, and isCopy is an optional query argument that
        // defaults to false. The create and sync log screens navigate here without ?isCopy, so
        // they open in non-copy mode. The copy lambda pushes another entry of this same
        // destination, with isCopy=true, on top of the current one.
        composable(
            route = "${Route.FolderPair.route}/{folderPairId}?isCopy={isCopy}",
            arguments = listOf(
                navArgument("folderPairId") { defaultValue = -1 },
                navArgument("isCopy") { defaultValue = false }
            )
        ) {
            // The sync log lambda hardcodes folderPairVersion=1 because this screen only handles
            // V1 pairs.
            FolderPairDetailsScreen(
                koinViewModel<FolderPairDetailsViewModel>(),
                koinViewModel<FileSelectorViewModel>(),
                { navController.popBackStack() },
                { navController.navigate(Route.SyncStatus.route) },
                { navController.navigate(Route.SyncQueue.route) },
                { folderPairId ->
                    navController.navigate("${Route.SyncLogList.route}?folderPairVersion=1&folderPairId=$folderPairId")
                },
                { folderPairId -> navController.navigate("${Route.FolderPair.route}/$folderPairId?isCopy=true") },
                {}
            )
        }

        // This mirrors the V1 details destination but uses folderPairVersion=2. Its extra final
        // lambda opens account details with id -1 and the given account type.
        composable(
            route = "${Route.FolderPairV2.route}/{folderPairId}?isCopy={isCopy}",
            arguments = listOf(
                navArgument("folderPairId") { defaultValue = -1 },
                navArgument("isCopy") { defaultValue = false }
            )
        ) {
            FolderPairV2DetailsScreen(
                koinViewModel<FolderPairV2DetailsViewModel>(),
                koinViewModel<FileSelectorViewModel>(),
                { navController.popBackStack() },
                { navController.navigate(Route.SyncStatus.route) },
                { navController.navigate(Route.SyncQueue.route) },
                { folderPairId ->
                    navController.navigate("${Route.SyncLogList.route}?folderPairVersion=2&folderPairId=$folderPairId")
                },
                { folderPairId -> navController.navigate("${Route.FolderPairV2.route}/$folderPairId?isCopy=true") },
                {},
                { accountType -> navController.navigate("${Route.Account.route}/-1?accountType=$accountType") }
            )
        }

        // accountId defaults to -1 when the create screen is opened without a query, as the list
        // screen does. The account screens pass ?accountId=<id>.
        composable(
            route = "${Route.CreateFolderPair.route}?accountId={accountId}",
            arguments = listOf(
                navArgument("accountId") { defaultValue = -1 }
            )
        ) {
            // The account lambda passes -1 as accountId, the same value the account destination
            // uses when no id is given.
            FolderPairCreateScreen(
                koinViewModel<FolderPairCreateViewModel>(),
                koinViewModel<FileSelectorViewModel>(),
                { navController.popBackStack() },
                { folderPairInfo ->
                    // Replace the create screen with the details of the new folder pair
                    when (folderPairInfo) {
                        is FolderPairInfo.V1 -> navController.navigate("${Route.FolderPair.route}/${folderPairInfo.id}") {
                            // popUpTo matches on the registered pattern string, placeholder
                            // included, not on the concrete URL, so it must repeat the route text
                            // exactly. With inclusive set, the stack [..., AccountDetails,
                            // CreateFolderPair?accountId=5] becomes [..., AccountDetails,
                            // FolderPair/12], and back then returns to account details.
                            popUpTo("${Route.CreateFolderPair.route}?accountId={accountId}") { inclusive = true }
                        }
                        is FolderPairInfo.V2 -> navController.navigate("${Route.FolderPairV2.route}/${folderPairInfo.id}") {
                            popUpTo("${Route.CreateFolderPair.route}?accountId={accountId}") { inclusive = true }
                        }
                    }
                },
                { accountType -> navController.navigate("${Route.Account.route}/-1?accountType=$accountType") }
            )
        }
    }
}

/**
 * Registers the account list and account details under AccountsRoot, starting at the list. Both
 * screens can jump into the create folder pair destination with an account preselected.
 */
fun NavGraphBuilder.accountGraph(
    navController: NavHostController
) {
    navigation(
        startDestination = Route.Accounts.route,
        route = Route.AccountsRoot.route
    ) {

        composable(
            route = Route.Accounts.route
        ) {
            // The list view model is scoped to the root graph entry
            val parentEntry = remember(it) { navController.getBackStackEntry(Route.Root.route) }
            // The first lambda opens details with the account's id and type. The second opens
            // folder pair creation with this account's id as the accountId query.
            AccountListScreen(
                koinViewModel<AccountListViewModel>(viewModelStoreOwner = parentEntry),
                DefaultBannerLoader(),
                { accountId, accountType ->
                    navController.navigate("${Route.Account.route}/$accountId?accountType=$accountType")
                },
                { accountId -> navController.navigate("${Route.CreateFolderPair.route}?accountId=$accountId") },
                {}
            )
        }

        // accountId is an integer path argument. When the accountType query is left off, the
        // screen gets the string default declared here.
        composable(
            route = "${Route.Account.route}/{accountId}?accountType={accountType}",
            arguments = listOf(
                navArgument("accountId") { defaultValue = -1 },
                navArgument("accountType") { defaultValue = "Dropbox" }
            )
        ) {
            // The create lambda pushes the create screen on top of details. After a pair is
            // created, the popUpTo in the create destination returns back navigation to this
            // screen.
            AccountDetailsScreen(
                koinViewModel<AccountDetailsViewModel>(),
                koinViewModel<FileSelectorViewModel>(),
                { navController.popBackStack() },
                { accountId -> navController.navigate("${Route.CreateFolderPair.route}?accountId=$accountId") }
            )
        }
    }
}

/**
 * Adds the sync log list and sync log details directly to whichever builder calls it, here the
 * root graph. The list is filtered by folder pair version and id, and the details are addressed by
 * version and log id.
 */
fun NavGraphBuilder.syncLogGraph(
    navController: NavHostController
) {

    // Both query arguments are optional and default to the integer -1. The V1 and V2 details
    // screens fill them with 1 or 2 and the pair id.
    composable(
        route = "${Route.SyncLogList.route}?folderPairVersion={folderPairVersion}&folderPairId={folderPairId}",
        arguments = listOf(
            navArgument("folderPairId") { defaultValue = -1 },
            navArgument("folderPairVersion") { defaultValue = -1 }
        )
    ) {
        // The details route puts the version value and log id in the path; for example, version 2
        // and id 40 give "<SyncLog route>/2/40".
        SyncLogListScreen(
            koinViewModel<SyncLogListViewModel>(),
            { navController.popBackStack() },
            { syncLog ->
                navController.navigate("${Route.SyncLog.route}/${syncLog.folderPairVersion.value}/${syncLog.id}")
            }
        )
    }

    // Both placeholders here are path segments, so every navigation to this destination must
    // supply a version and an id.
    composable(
        route = "${Route.SyncLog.route}/{folderPairVersion}/{syncLogId}",
        arguments = listOf(
            navArgument("folderPairVersion") { defaultValue = -1 },
            navArgument("folderPairId") { defaultValue = -1 },
            navArgument("syncLogId") { defaultValue = -1 }
        )
    ) {
        // The permissions lambda omits the query, so show_in_wizard is false. The folder pair
        // lambda omits isCopy, so the details open in non-copy mode and are pushed above this log.
        SyncLogDetailsScreen(
            koinViewModel<SyncLogDetailsViewModel>(),
            { navController.popBackStack() },
            { navController.navigate(Route.Permissions.route) },
            { folderPairInfo ->
                when (folderPairInfo) {
                    is FolderPairInfo.V1 -> navController.navigate("${Route.FolderPair.route}/${folderPairInfo.id}")
                    is FolderPairInfo.V2 -> navController.navigate("${Route.FolderPairV2.route}/${folderPairInfo.id}")
                }
            }
        )
    }
}
