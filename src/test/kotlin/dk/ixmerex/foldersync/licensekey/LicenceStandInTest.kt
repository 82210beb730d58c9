/*
 * Builds the licence HTTP client the way the program does, with the base URL taken from the
 * LICENSING_URL system property, which points at a server started by startLicenceStandIn.
 * Activation and check must return successful HTTP responses whose body state is INVALID, and
 * deactivation must succeed. The finally block clears the property and stops the server, so other
 * tests see neither.
 */
package dk.ixmerex.foldersync.licensekey

import dk.ixmerex.android.providers.client.AppContextProviderImpl
import dk.ixmerex.android.providers.client.config.HttpLogLevel
import dk.ixmerex.foldersync.configuration.ServiceProperties
import dk.ixmerex.foldersync.licensekey.domain.LicenseInstallInfoDto
import dk.ixmerex.foldersync.licensekey.domain.LicenseKeyState
import dk.ixmerex.foldersync.services.DesktopBackendConfigService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.servers.startLicenceStandIn

/**
 * The licence client, built as the Koin module builds it and pointed at the stand-in by the system
 * property, gets a refusal for every activation and check. (That LicenseKeyManager then stays
 * unlicensed is tested where the desktop code is compiled.)
 */
class LicenceStandInTest {
    @Test
    fun standInRefusesActivationAndCheckAndAcceptsDeactivation() {
        // Port 0 asks the system for any free port.
        val server = startLicenceStandIn(0)
        try {
            // Set before licensingBaseUrl is read below.
            System.setProperty(ServiceProperties.LICENSING_URL, "http://127.0.0.1:${server.port()}")
            val client = AppContextProviderImpl(false, false).createClient(
                LicenseKeyClient::class.java,
                baseUrl = DesktopBackendConfigService().licensingBaseUrl,
                userAgent = "FolderSync Desktop",
                logLevel = HttpLogLevel.Default,
                dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                timeoutSeconds = 10,
                loggingEnabled = false,
                authHeaderProvider = null,
            )
            val info = LicenseInstallInfoDto(licenseKey = "ABCD-1234", instanceName = "test")
            runBlocking {
                val activation = client.activate(productId = "foldersync_desktop", productVersion = "2.0.3", info = info)
                // A refusal is still a successful HTTP exchange; the refusal is carried in the
                // body's state.
                assertTrue(activation.isSuccessful)
                assertEquals(LicenseKeyState.INVALID, activation.body()?.state)
                assertEquals(LicenseKeyState.INVALID, client.check("foldersync_desktop", "2.0.3", info).body()?.state)
                assertTrue(client.deactivate("foldersync_desktop", "2.0.3", info).isSuccessful)
            }
        } finally {
            System.clearProperty(ServiceProperties.LICENSING_URL)
            server.stop()
        }
    }
}
