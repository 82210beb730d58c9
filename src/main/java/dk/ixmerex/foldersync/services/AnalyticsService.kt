package dk.ixmerex.foldersync.services

/** Sends usage events (app start, screens, close) to the analytics endpoint while the user allows it. */
interface AnalyticsService {
    /** Starts the analytics client and sends the start event. */
    fun trackAppStarted()

    fun trackEvent(eventName: String)

    /** Follows the user's "send usage statistics" choice at once. */
    fun setEnabled(enabled: Boolean)
}
