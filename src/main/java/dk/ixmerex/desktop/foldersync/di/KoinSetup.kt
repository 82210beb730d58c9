/*
 * Starts the global Koin context with error-level logging and the `module` module, then applies
 * the caller's optional extra configuration.
 */
package dk.ixmerex.desktop.foldersync.di

import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

fun start(configuration: KoinApplication.() -> Unit = {}): KoinApplication {
    return startKoin {
        configureKoin(configuration, this)
    }
}

private fun configureKoin(configuration: KoinApplication.() -> Unit, application: KoinApplication) = with(application) {
    printLogger(Level.ERROR)
    modules(module)
    // The caller's block runs last, after the logger and module are set up.
    configuration()
}
