package dk.ixmerex.foldersync.services

import java.net.NetworkInterface

/** The network state that cloud syncs and Wi-Fi-only schedules depend on. */
interface NetworkManager {
    fun isConnected(): Boolean

    fun isWifiConnected(): Boolean
}

/** Desktop: connected when a non-loopback interface is up with an address; any link counts as Wi-Fi. */
class DefaultNetworkManager : NetworkManager {
    override fun isConnected(): Boolean = runCatching {
        NetworkInterface.networkInterfaces().anyMatch { it.isUp && !it.isLoopback && it.inetAddresses.hasMoreElements() }
    }.getOrDefault(false)

    override fun isWifiConnected(): Boolean = isConnected()
}
