/*
 * Creates a DefaultAccessPromptHelper whose only dependency, the PreferenceManager, is resolved
 * from the Koin scope by type each time the lambda runs.
 */
package dk.ixmerex.desktop.foldersync.di

import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.services.DefaultAccessPromptHelper
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val DefaultAccessPromptFactory = { scope: Scope, arg: ParametersHolder ->
    DefaultAccessPromptHelper(
        preferenceManager = scope.get<PreferenceManager>(),
    )
}
