/*
 * Builds the dashboard destination. It gets a dashboard view model tied to the root back stack
 * entry and hands the dashboard screen a set of callbacks. Each callback turns a user action into
 * a navigate call on the shared controller. Route strings come from Route constants, with ids,
 * versions or the account type added as path segments or a query argument.
 */
package dk.ixmerex.desktop.foldersync.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dk.ixmerex.android.foldersync.ui.dashboard.DashboardScreen
import dk.ixmerex.android.foldersync.ui.dashboard.DashboardViewModel
import dk.ixmerex.android.foldersync.utils.DefaultBannerLoader
import dk.ixmerex.android.providers.enums.CloudClientType
import dk.ixmerex.foldersync.domain.models.FolderPairInfo
import dk.ixmerex.foldersync.domain.models.SyncLogInfo

import org.koin.compose.viewmodel.koinViewModel

/**
 * Shows the shared dashboard screen for a navigation destination.
 */
internal class DashboardRouteContent(
    private val navController: NavHostController,
) {
    /**
     * Runs as the composable body of a navigation destination, and backStackEntry is used only as
     * the remember key below.
     */
    @Composable
    fun DashboardContent(
        contentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The dashboard view model is scoped to the root back stack entry
        val parentEntry = remember(backStackEntry) {
            // The lookup reruns only when the destination's entry changes. The Navigation library
            // throws IllegalArgumentException here if the root route is not on the back stack, so
            // this screen must be reached through the root graph.
            navController.getBackStackEntry(Route.Root.route)
        }
        // This is not wrapped in remember, so every recomposition of this function constructs a
        // new loader instance.
        val bannerAdLoader = DefaultBannerLoader()

        // DashboardViewModel resolved via Koin
        val dashboardViewModel = koinViewModel<DashboardViewModel>(
            viewModelStoreOwner = parentEntry,
        )

        // Each lambda runs only when the screen invokes it, so navigation happens on user action
        // rather than during composition.
        DashboardScreen(
            vm = dashboardViewModel,
            bannerAdLoader = bannerAdLoader,
            gotoSyncLogs = { navigateToSyncLogList(navController = navController) },
            gotoSyncLog = { info: SyncLogInfo ->
                navigateToSyncLog(navController = navController, syncLogInfo = info)
            },
            gotoFolderPair = { info: FolderPairInfo ->
                navigateToFolderPair(navController = navController, folderPairInfo = info)
            },
            gotoAddAccount = { cloudClientType ->
                navigateToCloudAccount(
                    navController = navController,
                    cloudClientType = cloudClientType,
                )
            },
            gotoSyncStatus = { navigateToSyncStatus(navController) },
            gotoSyncQueue = { navigateToSyncQueue(navController) },
            gotoSyncUpcoming = { navigateToSyncUpcoming(navController) },
            gotoCreateFolderPair = { navigateToCreateFolderPair(navController) },
            gotoLicensing = { navigateToLicensing(navController) },
            gotoLicenseBilling = { },
            gotoPrivacy = { },
        )
    }

    /**
     * Fixed routes like this one and the helpers further down take no arguments, and each call
     * pushes a new entry onto the back stack.
     */
    private fun navigateToSyncLogList(navController: NavHostController) {
        navController.navigate(Route.SyncLogList.route)
    }

    private fun navigateToSyncLog(
        navController: NavHostController,
        syncLogInfo: SyncLogInfo,
    ) {
        // The folder pair version comes before the log id. For example, log 17 of a v2 pair gives
        // "<SyncLog route>/2/17".
        navController.navigate("${Route.SyncLog.route}/${syncLogInfo.folderPairVersion.value}/${syncLogInfo.id}")
    }

    private fun navigateToFolderPair(
        navController: NavHostController,
        folderPairInfo: FolderPairInfo,
    ) {
        // V1 and V2 pairs open different routes but both append only the id, so an id of 5 gives
        // "<FolderPair route>/5" or "<FolderPairV2 route>/5".
        when (folderPairInfo) {
            is FolderPairInfo.V1 -> navController.navigate(
                "${Route.FolderPair.route}/${folderPairInfo.id}",
            )

            is FolderPairInfo.V2 -> navController.navigate(
                "${Route.FolderPairV2.route}/${folderPairInfo.id}",
            )
        }
    }

    private fun navigateToCloudAccount(
        navController: NavHostController,
        cloudClientType: CloudClientType,
    ) {
        // The account type goes into the accountType query argument through its string form, after
        // a fixed path segment of -1.
        navController.navigate("${Route.Account.route}/-1?accountType=$cloudClientType")
    }

    private fun navigateToSyncStatus(navController: NavHostController) {
        navController.navigate(Route.SyncStatus.route)
    }

    private fun navigateToSyncQueue(navController: NavHostController) {
        navController.navigate(Route.SyncQueue.route)
    }

    private fun navigateToSyncUpcoming(navController: NavHostController) {
        navController.navigate(Route.SyncUpcoming.route)
    }

    private fun navigateToCreateFolderPair(navController: NavHostController) {
        navController.navigate(Route.CreateFolderPair.route)
    }

    private fun navigateToLicensing(navController: NavHostController) {
        navController.navigate(Route.Licensing.route)
    }
}
