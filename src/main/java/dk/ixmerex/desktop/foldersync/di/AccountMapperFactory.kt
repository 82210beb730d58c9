/*
 * Builds an AccountMapper for Koin from two folder-pair repositories looked up in the scope; any
 * definition parameters passed in are ignored.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.foldersync.domain.mappers.AccountMapper
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class AccountMapperFactory : Function2<Scope, ParametersHolder, AccountMapper> {
    override fun invoke(p1: Scope, p2: ParametersHolder): AccountMapper {
        return AccountMapper(
            folderPairRepository = p1.get(),
            folderPairRepositoryV2 = p1.get(),
        )
    }

}
