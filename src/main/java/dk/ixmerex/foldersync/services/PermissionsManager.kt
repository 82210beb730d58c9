package dk.ixmerex.foldersync.services

import dk.ixmerex.foldersync.platform.PlatformInfo
import java.io.File

/** Whether the program may use a place on this machine; the desktop has no runtime permission dialogs. */
interface PermissionsManager {
    /** True when [file] exists and can be read, and a folder can also be written. */
    fun canAccess(file: File): Boolean
}

/** [PermissionsManager] on the file system's own access rights. */
class DesktopPermissionsManager : PermissionsManager {
    override fun canAccess(file: File): Boolean =
        file.exists() && file.canRead() && (!file.isDirectory || file.canWrite())
}

/** A place where the local account keeps files: the home folder and each file system root. */
data class StorageLocation(val name: String, val path: String, val accessible: Boolean)

/** The local account's top-level places, for the file manager and the folder picker. */
interface StorageLocationsService {
    fun getStorageLocations(): List<StorageLocation>
}

/** [StorageLocationsService] of the desktop: the user's home folder first, then the file system roots. */
class DesktopStorageLocationsService(private val permissionsManager: PermissionsManager) : StorageLocationsService {
    override fun getStorageLocations(): List<StorageLocation> {
        val home = File(System.getProperty("user.home"))
        return (listOf(home.name to home) + File.listRoots().map { it.path to it })
            .map { (name, file) -> StorageLocation(name, file.absolutePath, permissionsManager.canAccess(file)) }
    }
}

/** What the About and account screens show about access: whether the home folder can be used. */
class PermissionService(private val storageLocationsService: StorageLocationsService) {
    fun hasStorageAccess(): Boolean = storageLocationsService.getStorageLocations().first().accessible
}
