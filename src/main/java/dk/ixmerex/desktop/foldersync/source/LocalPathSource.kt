/*
 * Lets Coil load images from Windows drive-letter paths passed as a Uri. The factory accepts such
 * strings only on Windows and returns null otherwise; the fetcher reads the path through the
 * request's file system and guesses its MIME type from the extension.
 */
package dk.ixmerex.desktop.foldersync.source

import coil3.ImageLoader
import coil3.Uri
import coil3.annotation.InternalCoilApi
import coil3.decode.DataSource
import coil3.decode.ImageSource
import coil3.fetch.FetchResult
import coil3.fetch.Fetcher
import coil3.fetch.SourceFetchResult
import coil3.request.Options
import coil3.util.MimeTypeMap

import okio.Path.Companion.toPath

import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs

/**
 * Implementation of the local path source.
 */
class LocalPathSource(
    private val path: Uri,
    private val options: Options,
) : Fetcher {

    /**
     * A name without a dot, such as README, is passed as an empty extension.
     */
    @OptIn(InternalCoilApi::class)
    override suspend fun fetch(): FetchResult {
        // The Uri text is used as is, so C:\img\a.png becomes a Path named a.png.
        val item = path
            .toString()
            .toPath()

        // The type is derived from the extension of the file name.
        return SourceFetchResult(
            ImageSource(item, options.fileSystem),
            MimeTypeMap
                .getMimeTypeFromExtension(item.name.substringAfterLast(delimiter = '.', missingDelimiterValue = "")),
            DataSource.DISK,
        )
    }

    /**
     * Factory for the local path source.
     */
    class Factory : Fetcher.Factory<Uri> {

        /**
         * Needs a drive letter, a colon and a backslash, so "C:\x.jpg" matches and "C:/x.jpg" does
         * not.
         */
        private val windowsPathRegex = "^[a-zA-Z]:\\\\.*".toRegex()

        /**
         * Returning null leaves the Uri to the other registered factories.
         */
        override fun create(
            path: Uri,
            options: Options,
            imageLoader: ImageLoader,
        ): Fetcher? = when {
            (hostOs == OS.Windows) && windowsPathRegex.matches(path.toString()) -> LocalPathSource(path, options)
            else -> null
        }
    }
}
