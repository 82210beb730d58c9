package dk.ixmerex.desktop.foldersync.di

import androidx.lifecycle.SavedStateHandle
import dk.ixmerex.android.foldersync.ui.synclog.SyncLogDetailsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class SyncLogDetailsViewModelFactory : Function2<Scope, ParametersHolder, SyncLogDetailsViewModel> {

    /**
     * The explicit type argument SavedStateHandle picks which binding feeds savedStateHandle, so
     * the scope must provide a SavedStateHandle definition.
     */
    override fun invoke(p1: Scope, p2: ParametersHolder): SyncLogDetailsViewModel {
        return SyncLogDetailsViewModel(
            savedStateHandle = p1.get<SavedStateHandle>(),
            syncLogsRepo = p1.get(),
            syncLogsRepositoryV2 = p1.get()
        )
    }
}
