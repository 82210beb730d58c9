package dk.ixmerex.desktop.foldersync.di

import androidx.d.s
import dk.ixmerex.android.foldersync.ui.synclog.SyncLogDetailsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class SyncLogDetailsViewModelFactory : Function2<Scope, ParametersHolder, SyncLogDetailsViewModel> {

    /**
     * The explicit type argument s picks which binding feeds savedStateHandle, so the scope must
     * provide an s definition.
     */
    override fun invoke(p1: Scope, p2: ParametersHolder): SyncLogDetailsViewModel {
        return SyncLogDetailsViewModel(
            savedStateHandle = p1.get<s>(),
            syncLogsRepo = p1.get(),
            syncLogsRepositoryV2 = p1.get()
        )
    }
}
