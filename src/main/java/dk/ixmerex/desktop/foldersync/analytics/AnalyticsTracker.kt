/*
 * Sends application analytics through the shared AnalyticsClient instance, gated by a flag that
 * starts from the stored preference and can be changed later through setEnabled. trackAppStarted
 * initializes the client with environment details and the context regardless of the flag, then
 * reports a start event tagged with the license state. Both tracking methods drop events silently
 * while the flag is false.
 */
package dk.ixmerex.desktop.foldersync.analytics

import dk.ixmerex.android.providers.service.AppContextProvider
import dk.ixmerex.foldersync.analytics.EnvironmentInfo
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.licensekey.LicenseManager
import dk.ixmerex.foldersync.services.AnalyticsService
import java.util.Locale

class AnalyticsTracker(
    private val context: AppContextProvider,
    preferenceManager: PreferenceManager,
    private val licenseManager: LicenseManager
) : AnalyticsService {

    /**
     * Only the initial value comes from preferences; later preference changes reach this field
     * only through setEnabled.
     */
    private var enabled = preferenceManager.getSendAnalytics()

    override fun trackAppStarted() {
        AnalyticsClient.instance.initialize(
            "A-EU-0000000000",
            EnvironmentInfo(
                false,
                System.getProperty("os.name"),
                System.getProperty("os.version"),
                Locale.getDefault().language,
                "2.0.3",
                "16",
                "aptabase-kotlin@custom",
                "Unknown",
            ),
            context,
        )

        trackEventWithProperties(
            "Application-Started",
            mapOf(
                "hasValidLicense" to licenseManager.isLicensed().toString(),
            ),
        )
    }

    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun trackEvent(eventName: String) {
        if (enabled)
            AnalyticsClient.instance.trackEvent(eventName)
    }

    fun trackEventWithProperties(
        eventName: String,
        props: Map<String, String>,
    ) {
        if (enabled)
            AnalyticsClient.instance.trackEvent(eventName, props)
    }
}
