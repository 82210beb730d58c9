package dk.ixmerex.kotlin.core.logging

/** The same logger as [dk.ixmerex.kotlin.util.logging.AppLogger], under the name this package's callers use. */
typealias AppLogger = dk.ixmerex.kotlin.util.logging.AppLogger

fun logTag(obj: Any): String = dk.ixmerex.kotlin.util.logging.logTag(obj)
