package dk.ixmerex.foldersync.services

import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.configuration.ServiceProperties
import dk.ixmerex.foldersync.configuration.serviceUrl
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import io.sentry.kotlin.multiplatform.Sentry

/** Sends error reports to the error-reporting service, so faults users meet become known. */
interface ErrorReportingManager {
    fun init()

    fun reportError(message: String?)
}

/**
 * [ErrorReportingManager] on Sentry. Nothing is sent unless [enabled] and the user's "send error
 * reports" preference allow it; the DSN can be pointed elsewhere by [ServiceProperties.ERROR_REPORTS_DSN].
 */
class SentryErrorReportingManager(
    private val enabled: Boolean,
    private val dsn: String,
    private val release: String,
    private val preferenceManager: PreferenceManager,
) : ErrorReportingManager {

    private val allowed: Boolean get() = enabled && preferenceManager.getSendErrorReports()

    override fun init() {
        // Set up whatever the preference says, so turning it on acts at once; beforeSend keeps filtering.
        if (!enabled) {
            AppLogger.i(logTag(this), "Error reports are off")
            return
        }
        Sentry.init { options ->
            options.dsn = serviceUrl(ServiceProperties.ERROR_REPORTS_DSN, dsn)
            options.release = release
            // The preference is read again for each report, so switching it off stops sending at once.
            options.beforeSend = { event -> event.takeIf { allowed } }
        }
    }

    override fun reportError(message: String?) {
        if (allowed && Sentry.isEnabled()) Sentry.captureMessage(message ?: "Unknown error")
    }
}
