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
 * includeDefaultDestinations is true.
 */
fun create(root: PlatformContext, includeDefaultDestinations: Boolean): ImageLoader {
    val builder = ImageLoader
        .Builder(root)

    val sourcesBuilder = ComponentRegistry
        .Builder()
        .apply {
            add(OkHttpNetworkFetcherFactory(), Uri::class)
            add(LocalPathSource.Factory(), Uri::class)
        }

    val built = builder.components(sourcesBuilder.build()).crossfade(true)
        .apply {
            if (includeDefaultDestinations) {
                logger(DebugLogger())
            }
        }

    return built.build()
}
