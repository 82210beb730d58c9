package dk.ixmerex.foldersync.exceptions

/** The OAuth loopback server could not start on [port]; the caller then tries its fallback port. */
class LoopbackPortNotAvailableException(val port: Int) : Exception("Loopback port $port is not available")
