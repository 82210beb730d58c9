package dk.ixmerex.foldersync.configuration

/**
 * Holds the addresses of the local OAuth callback server, set once the server has started and read
 * by the sign-in code as its redirect URI. Null until the server runs.
 */
interface ApiKeysManager {
    val loopbackAddress: String?
    val loopbackAddressLocalhost: String?

    /** The address by IP, e.g. "http://127.0.0.1:49734". */
    fun setLoopbackAddress(address: String)

    /** The same server by host name, e.g. "http://localhost:49734". */
    fun setLoopbackAddressLocalhost(address: String)
}

/** [ApiKeysManager] of the desktop app: keeps the addresses in memory for this run. */
class DesktopApiKeysManager : ApiKeysManager {
    @Volatile
    private var byIp: String? = null

    @Volatile
    private var byHostName: String? = null

    override val loopbackAddress: String? get() = byIp
    override val loopbackAddressLocalhost: String? get() = byHostName

    override fun setLoopbackAddress(address: String) {
        byIp = address
    }

    override fun setLoopbackAddressLocalhost(address: String) {
        byHostName = address
    }
}
