/*
 * Quartz job that refreshes the license state through an injected LicenseManager;
 * QuartzJobScheduler fires it once at startup and then every twelve hours.
 */
package dk.ixmerex.desktop.foldersync.jobs

import dk.ixmerex.foldersync.licensekey.LicenseManager
import dk.ixmerex.kotlin.core.logging.AppLogger
import dk.ixmerex.kotlin.core.logging.logTag

import kotlinx.coroutines.runBlocking

import org.quartz.Job
import org.quartz.JobExecutionContext

class CheckLicenseJob : Job {
    private lateinit var licenseManager: LicenseManager

    fun setLicenseManager(licenseManager: LicenseManager) {
        this.licenseManager = licenseManager
    }

    /**
     * Called by Quartz to invoke this Job
     */
    override fun execute(context: JobExecutionContext) {
        try {
            AppLogger.info(logTag(this), "CheckLicense Quartz task started")
            // runBlocking bridges to the suspend call and holds the Quartz worker thread until the
            // update finishes; errors are logged, not rethrown.
            runBlocking {
                licenseManager.updateLicenseState()
            }
        } catch (ex: Exception) {
            AppLogger.error(logTag(this), ex, "Error handling CheckLicense Quartz task")
        }
    }
}
