package dk.ixmerex.foldersync.services

/** Android's media index; the desktop has none, so the type only exists for the module's binding. */
interface MediaScannerService

class DefaultMediaScannerService : MediaScannerService
