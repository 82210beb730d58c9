/*
 * Builds the ImageLoader with a network fetcher and a Windows-path fetcher, both keyed by Uri,
 * crossfade on, and a debug logger only on request.
 */
package dk.ixmerex.desktop.foldersync.source

import coil3.ComponentRegistry
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.Uri
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.crossfade
import coil3.util.DebugLogger

/**
 * Both factories are registered under Uri; a debug logger is added only when
 * debug is true.
 */
fun create(context: PlatformContext, debug: Boolean): ImageLoader {
    val builder = ImageLoader
        .Builder(context)

    val componentsBuilder = ComponentRegistry
        .Builder()
        .apply {
            add(OkHttpNetworkFetcherFactory(), Uri::class)
            // Coil tries factories for the same type in the order they were added, so the network
            // factory is asked first.
            add(LocalPathSource.Factory(), Uri::class)
        }

    // Crossfade becomes the default for every request this loader runs.
    val built = builder.components(componentsBuilder.build()).crossfade(true)
        .apply {
            if (debug) {
                logger(DebugLogger())
            }
        }

    return built.build()
}
