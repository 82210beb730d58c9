/*
 * Builds a FolderPairMapper for Koin from five scope lookups and ignores the parameters holder;
 * its accountMapper argument needs an AccountMapper definition in the same scope, such as one
 * backed by AccountMapperFactory.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.foldersync.domain.mappers.FolderPairMapper
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class FolderPairMapperFactory : Function2<Scope, ParametersHolder, FolderPairMapper> {
    override fun invoke(p1: Scope, p2: ParametersHolder): FolderPairMapper {
        return FolderPairMapper(
            preferenceManager = p1.get(),
            syncManager = p1.get(),
            syncRuleRepository = p1.get(),
            folderPairRepository = p1.get(),
            accountMapper = p1.get()
        )
    }
}
