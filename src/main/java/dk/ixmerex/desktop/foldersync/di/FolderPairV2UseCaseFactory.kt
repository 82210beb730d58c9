/*
 * Builds the FolderPairV2UseCaseImpl for Koin from eleven scope lookups, ignoring the parameters
 * holder; it sits above both mappers, so resolving it also needs FolderPairMapper and
 * AccountMapper definitions.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.android.foldersync.ui.folderpairs.v2.FolderPairV2UseCaseImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class FolderPairV2UseCaseFactory : Function2<Scope, ParametersHolder, FolderPairV2UseCaseImpl> {
    override fun invoke(p1: Scope, p2: ParametersHolder): FolderPairV2UseCaseImpl {
        // Lookups run in argument order, so the first type without a definition stops construction
        // with an exception.
        return FolderPairV2UseCaseImpl(
            folderPairRepoV2 = p1.get(),
            accountRepository = p1.get(),
            syncStateRepo =  p1.get(),
            syncLogsRepo = p1.get(),
            webhooksRepo =  p1.get(),
            syncManager = p1.get(),
            folderPairMapper = p1.get(),
            accountMapper = p1.get(),
            preferenceManager = p1.get(),
            taskRunner = p1.get(),
            appStartupTasks = p1.get(),
        )
    }
}
