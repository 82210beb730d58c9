/*
 * Creates a TaskViewModel from a SavedStateHandle, the SyncManager, the folder pair v2 repository,
 * a TaskRunner and a TaskResultManager, all resolved from a Koin scope. create performs the work
 * and invoke forwards to it.
 */
package dk.ixmerex.desktop.foldersync.di

import androidx.lifecycle.SavedStateHandle
import dk.ixmerex.android.foldersync.task.TaskViewModel
import dk.ixmerex.foldersync.database.repo.v2.FolderPairV2Repository
import dk.ixmerex.foldersync.sync.SyncManager
import dk.ixmerex.foldersync.tasks.TaskResultManager
import dk.ixmerex.foldersync.tasks.TaskRunner
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class TaskViewModelFactory: Function2<Scope, ParametersHolder, TaskViewModel> {
    fun create(scope: Scope, parametersHolder: ParametersHolder): TaskViewModel {
        // Whether each dependency is fresh or shared depends on its definition in the scope; this
        // method only requests it.
        return TaskViewModel(
            scope.get<SavedStateHandle>(null, null),
            scope.get<SyncManager>(null, null),
            scope.get<FolderPairV2Repository>(null, null),
            scope.get<TaskRunner>(null, null),
            scope.get<TaskResultManager>(null, null),
            )
    }

    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): TaskViewModel {
        return create(scope, parametersHolder)
    }
}
