package dk.ixmerex.foldersync.licensekey

import dk.ixmerex.foldersync.licensekey.domain.LicenseKeyState

/**
 * The licence and trial state of this installation, and the licensing screen's actions on it
 * (the desktop `LicenseKeyManager` implements it against the licence server).
 */
interface LicenseManager {
    fun isLicensed(): Boolean

    fun isTrialActive(): Boolean

    fun hasTrialExpiry(): Boolean

    fun isTrialExpired(): Boolean

    /** Re-checks a stored licence with the server; a refusal removes it. */
    suspend fun updateLicenseState()

    /** Length of a new trial in days; null once licensed. */
    fun getTrialLengthDays(): Int?

    /** Whole days left of the trial; null without a trial or after it ended. */
    fun getRemainingTrialDays(): Int?

    /** Starts the trial once; a trial already started is kept as it is. */
    fun startTrial()

    /** Activates [licenseKey] on this installation; only [LicenseKeyState.VALID] licenses it. */
    suspend fun activateLicenseKey(licenseKey: String): LicenseKeyState

    /** Releases the stored key at the server and removes it here. */
    suspend fun deactivateLicense()
}
