package dk.ixmerex.foldersync.extensions

import java.io.PrintWriter
import java.io.StringWriter

/** Writes [path] with '/' only, so filter rules match the same way on Windows and elsewhere. */
fun normalizeSeparators(path: String): String = path.replace('\\', '/')

/** The full stack trace, causes included, as the error window shows it. */
fun Throwable.toStackTraceString(): String =
    StringWriter().also { printStackTrace(PrintWriter(it)) }.toString()
