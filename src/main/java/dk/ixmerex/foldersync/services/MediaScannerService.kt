package dk.ixmerex.foldersync.services

/**
 * Android's media index, told about files a sync wrote. The desktop keeps no such index, so the type only exists
 * for the module's binding and has nothing to call.
 */
interface MediaScannerService

class DefaultMediaScannerService : MediaScannerService
