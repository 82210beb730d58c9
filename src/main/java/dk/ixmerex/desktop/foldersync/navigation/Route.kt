/*
 * Defines the app's navigation destinations as a closed set of singleton objects, each holding a
 * fixed route string equal to its own name. Code can refer to a destination by object, while
 * fromRoute turns a string back into its object by checking it against the route of each object
 * listed there. Because the class is sealed, a when over Route can cover all cases without an else
 * branch.
 */
package dk.ixmerex.desktop.foldersync.navigation

/**
 * Sealed navigation routes, each identified by its route string.
 */
sealed class Route(val route: String) {
    /**
     * Root is also what fromRoute returns when no branch matches, so unmatched strings land here.
     */
    data object Root : Route("Root")
    data object Welcome : Route("Welcome")

    data object HomeRoot : Route("HomeRoot")
    data object FolderPairsRoot : Route("FolderPairsRoot")
    data object FilesRoot : Route("FilesRoot")
    data object AccountsRoot : Route("AccountsRoot")
    data object SyncStatus : Route("SyncStatus")

    /**
     * As data objects, these get a toString that returns the object name, which here matches the
     * route string.
     */
    data object Home : Route("Home")
    data object FolderPairs : Route("FolderPairs")
    data object FolderPairV2 : Route("FolderPairV2")
    data object AutomationLogs : Route("AutomationLogs")
    data object CreateFolderPair : Route("CreateFolderPair")
    data object FolderPair : Route("FolderPair")
    data object Files : Route("Files")
    data object Accounts : Route("Accounts")
    data object Account : Route("Account")
    data object AboutRoot : Route("AboutRoot")
    data object About : Route("About")
    data object Licensing : Route("Licensing")

    data object SyncLogs : Route("SyncLogs")
    data object SyncLogList : Route("SyncLogList")
    data object TaskResult : Route("TaskResult")

    data object Permissions : Route("Permissions")
    data object Debug : Route("Debug")
    data object Changelog : Route("Changelog")
    data object SyncUpcoming : Route("SyncUpcoming")
    data object SyncLog : Route("SyncLog")
    data object SyncQueue : Route("SyncQueue")
    data object Settings : Route("Settings")
    data object Automation : Route("Automation")
    data object ImportConfig : Route("ImportConfig")
    data object Demo : Route("Demo")
    data object PrivacyPolicy : Route("PrivacyPolicy")
    data object OpenSourceLicenses : Route("OpenSourceLicenses")

    /**
     * Placed in the companion so it is called as Route.fromRoute without an instance; it returns
     * the shared singleton, so results compare correctly with == or ===.
     */
    companion object {
        // Unknown or null route strings fall back to Root.
        fun fromRoute(routeStr: String?): Route = when (routeStr) {
            // Matching is exact, case-sensitive string equality, so "root" or " Root" would not
            // match here.
            Root.route -> Root
            Welcome.route -> Welcome
            HomeRoot.route -> HomeRoot
            FolderPairsRoot.route -> FolderPairsRoot
            FilesRoot.route -> FilesRoot
            AccountsRoot.route -> AccountsRoot
            SyncStatus.route -> SyncStatus
            // Example: fromRoute("Home") equals Home.route, so this branch returns the Home
            // object.
            Home.route -> Home
            FolderPairs.route -> FolderPairs
            FolderPairV2.route -> FolderPairV2
            AutomationLogs.route -> AutomationLogs
            CreateFolderPair.route -> CreateFolderPair
            FolderPair.route -> FolderPair
            Files.route -> Files
            Accounts.route -> Accounts
            Account.route -> Account
            AboutRoot.route -> AboutRoot
            About.route -> About
            Licensing.route -> Licensing
            SyncLogs.route -> SyncLogs
            TaskResult.route -> TaskResult
            Permissions.route -> Permissions
            Debug.route -> Debug
            Changelog.route -> Changelog
            SyncUpcoming.route -> SyncUpcoming
            SyncLog.route -> SyncLog
            SyncQueue.route -> SyncQueue
            Settings.route -> Settings
            Automation.route -> Automation
            ImportConfig.route -> ImportConfig
            Demo.route -> Demo
            PrivacyPolicy.route -> PrivacyPolicy
            OpenSourceLicenses.route -> OpenSourceLicenses
            else -> Root
        }
    }
}
