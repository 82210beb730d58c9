package dk.ixmerex.kotlin.foundation.utils.logging

/** The same logger as [dk.ixmerex.kotlin.util.logging.AppLogger], under the name this package's callers use. */
typealias AppLogger = dk.ixmerex.kotlin.util.logging.AppLogger
