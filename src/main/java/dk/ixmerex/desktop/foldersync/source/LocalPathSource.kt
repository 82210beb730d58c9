package dk.ixmerex.desktop.foldersync.source

import c.b.b
import c.b.h
import c.d.d
import c.d.e
import c.d.i
import c.g_2
import c.j.m
import c.m.n
import c.s

import g.D

import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs

/**
 * Implementation of the local path source.
 */
class LocalPathSource(
    private val path: s,
    private val settings: m,
) : e {

    /**
     * Only the text after the last dot counts as the extension, so "a.tar.gz" gives "gz" and a
     * name without a dot gives "".
     */
    override suspend fun a(): d {
        val item = D
            .a
            .a(path.toString())

        // The type is derived from the extension of the file name.
        return i(
            h.a(item, settings.f()),
            n
                .a
                .b(item.g().substringAfterLast(delimiter = '.', missingDelimiterValue = "")),
            b.c,
        )
    }

    /**
     * Factory for the local path source.
     */
    class Factory : e.a<s> {

        /**
         * Matches a drive letter, colon and backslash, as in "C:\Users"; "C:/Users" does not
         * match.
         */
        private val windowsPathRegex = "^[a-zA-Z]:\\\\.*".toRegex()

        /**
         * Returns null on hosts other than Windows, or when the path has no drive prefix.
         */
        override fun a(
            path: s,
            settings: m,
            options: g_2,
        ): e? = when {
            (hostOs == OS.Windows) && windowsPathRegex.matches(path.toString()) -> LocalPathSource(path, settings)
            else -> null
        }
    }
}
