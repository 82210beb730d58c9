package dk.ixmerex.kotlin.core.utils.logging

/** The same logger as [dk.ixmerex.kotlin.util.logging.AppLogger], under the name this package's callers use. */
typealias Logger = dk.ixmerex.kotlin.util.logging.AppLogger
