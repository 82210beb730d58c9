/*
 * Tracks whether a desktop install is licensed or in a trial, using a license server and storing
 * state in preferences. For the Direct vendor, the in-memory licensed flag is loaded at
 * construction from stored license info. Activation, validation, periodic checks and deactivation
 * then keep it in step. Other vendors always count as licensed. License info is stored field by
 * field through an installation-keyed encryption service, while the trial expiry is an
 * epoch-millis string kept with the separate trial cipher. updateLicenseState tolerates server
 * failures for up to five days after the last successful check before it drops the license.
 */
package dk.ixmerex.desktop.foldersync.autostart

import dk.ixmerex.desktop.foldersync.VendorHolder
import dk.ixmerex.foldersync.appstore.Vendor
import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.foldersync.licensekey.LicenseKeyClient
import dk.ixmerex.foldersync.licensekey.LicenseManager
import dk.ixmerex.foldersync.licensekey.domain.LicenseInfo
import dk.ixmerex.foldersync.licensekey.domain.LicenseInstallInfoDto
import dk.ixmerex.foldersync.licensekey.domain.LicenseKeyState
import dk.ixmerex.foldersync.services.EncryptionService
import dk.ixmerex.foldersync.services.KmpEncryptionService
import dk.ixmerex.kotlin.util.logging.AppLogger
import org.joda.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date

class LicenseKeyManager(
    private val preferences: PreferenceManager,
    private val licenseApi: LicenseKeyClient,
    private val trialCipher: EncryptionService,
    private val vendor: Vendor
) : LicenseManager {

    /**
     * Built once from the installation key in preferences; every stored LicenseInfo field passes
     * through it in encryptLicenseInfo and decryptLicenseInfo.
     */
    private val encryptionService = KmpEncryptionService(preferences.getInstallationEncryptionKey())

    /**
     * Used only for Direct installs; clearLicense resets it, and hasValidLicense sets it after
     * each successful store.
     */
    private var licensed: Boolean = false

    init {
        // Only Direct installs read stored license info; for other vendors the flag stays false
        // and isLicensed ignores it.
        if (vendor == Vendor.Direct) {
            val licenseInfo = decryptLicenseInfo(preferences.licenseInfo)
            licensed = hasValidLicense(licenseInfo)
        }
    }

    fun isAppStoreBuild(): Boolean {
        return VendorHolder.vendor == Vendor.Direct
    }

    override fun isLicensed(): Boolean {
        // Non-Direct vendors count as licensed without any stored key.
        return vendor != Vendor.Direct || licensed
    }

    override fun isTrialActive(): Boolean {
        // Needs a readable expiry that is still in the future; a licensed Direct install never
        // reports an active trial.
        return vendor == Vendor.Direct && !licensed && !isTrialExpired() && hasTrialExpiry()
    }

    override fun hasTrialExpiry(): Boolean {
        return readTrialExpiry() != null
    }

    override fun isTrialExpired(): Boolean {
        val trialExpiry = readTrialExpiry()
        // A missing or unreadable expiry counts as not expired, so callers must also check
        // hasTrialExpiry.
        return trialExpiry?.let { System.currentTimeMillis() > it } ?: false
    }

    /**
     * Returns null once licensed, which makes startTrial throw instead of writing an expiry.
     */
    override fun getTrialLengthDays(): Int? = if (licensed) null else TRIAL_LENGTH_DAYS

    override fun getRemainingTrialDays(): Int? {
        // Whole days are truncated: an expiry 36 hours away gives a 1.5-day Duration and returns
        // 1. An expiry now or in the past returns null rather than 0 or a negative number.
        val expiry = readTrialExpiry() ?: return null
        val diff = expiry - System.currentTimeMillis()
        if (diff <= 0L) return null
        return Duration(diff).standardDays.toInt()
    }

    override suspend fun activateLicenseKey(licenseKey: String): LicenseKeyState {
        val response = licenseApi.activate(
            productId = PRODUCT_ID,
            productVersion = preferences.appVersion,
            info = LicenseInstallInfoDto(
                licenseKey = licenseKey,
                instanceName = preferences.getAppKey()
            )
        )
        // Only a successful response with a body returns a state. A non-VALID state is returned
        // without touching stored info, while an error response or an empty body throws with the
        // HTTP code.
        if (response.isSuccessful) {
            val resultInfo = response.body()
            if (resultInfo != null) {
                if (resultInfo.state == LicenseKeyState.VALID) {
                    // lastChecked is the current epoch millis as a decimal string, which
                    // clearIfCheckTooOld later parses back.
                    val licenseInfo = LicenseInfo(
                        licenseKey = licenseKey,
                        lastChecked = Date().time.toString(),
                        status = "OK"
                    )
                    preferences.licenseInfo = encryptLicenseInfo(licenseInfo)
                    // True here, since the key is non-null and the status is OK; it still goes
                    // through hasValidLicense so one rule decides.
                    licensed = hasValidLicense(licenseInfo)
                }
                return resultInfo.state
            }
        }
        throw Exception("License server error: ${response.code()}")
    }

    override suspend fun deactivateLicense() {
        // With no stored key it returns early, leaving local state and the server untouched.
        val currentLicenseKey = decryptLicenseInfo(
            preferences.licenseInfo
        ).licenseKey ?: return

        // Server failures are logged and swallowed, so the local license is cleared even when
        // offline.
        try {
            // Deactivate first
            licenseApi.deactivate(
                productId = PRODUCT_ID,
                productVersion = preferences.appVersion,
                info = LicenseInstallInfoDto(
                    licenseKey = currentLicenseKey,
                    instanceName = preferences.getAppKey()
                )
            )
        } catch (e: Exception) {
            AppLogger.info(TAG, e, "Error deactivating license key")
        }
        // Then remove the local state
        clearLicense()
    }

    /**
     * Unlike in deactivateLicense, an exception from this deactivate call propagates and stops
     * before the activation.
     */
    suspend fun validateLicenseKey(licenseKey: String): LicenseKeyState {

        // Deactivate any existing activation first
        licenseApi.deactivate(
            productId = PRODUCT_ID,
            productVersion = preferences.appVersion,
            info = LicenseInstallInfoDto(
                licenseKey = licenseKey,
                instanceName = preferences.getAppKey()
            )
        )

        // Then activate again
        val response = licenseApi.activate(
            productId = PRODUCT_ID,
            productVersion = preferences.appVersion,
            info = LicenseInstallInfoDto(
                licenseKey = licenseKey,
                instanceName = preferences.getAppKey()
            )
        )
        // Same result handling as activateLicenseKey: VALID is stored, other states are returned,
        // and errors or an empty body throw.
        if (response.isSuccessful) {
            val resultInfo = response.body()
            if (resultInfo != null) {
                if (resultInfo.state == LicenseKeyState.VALID) {
                    val licenseInfo = LicenseInfo(
                        licenseKey = licenseKey,
                        lastChecked = Date().time.toString(),
                        status = "OK"
                    )
                    preferences.licenseInfo = encryptLicenseInfo(licenseInfo)
                    licensed = hasValidLicense(licenseInfo)
                }
                return resultInfo.state
            }
        }
        throw Exception("License server error: ${response.code()}")
    }

    override suspend fun updateLicenseState() {
        // Store builds are licensed by the vendor, so no server call is made.
        if (vendor != Vendor.Direct) {
            AppLogger.debug(TAG, "App downloaded from app store, no check needed")
            return
        }
        // Unlicensed Direct installs are never checked against the server.
        if (isLicensed()) {
            val licenseInfo = decryptLicenseInfo(preferences.licenseInfo)
            val licenseKey = licenseInfo.licenseKey
            if (licenseKey != null) {
                try {
                    val response = licenseApi.check(
                        productId = PRODUCT_ID,
                        productVersion = preferences.appVersion,
                        info = LicenseInstallInfoDto(
                            licenseKey = licenseKey,
                            instanceName = preferences.getAppKey()
                        )
                    )
                    if (response.isSuccessful) {
                        val resultInfo = response.body()
                        if (resultInfo != null) {
                            AppLogger.debug(TAG, "License server returned state: ${resultInfo.state}")
                            // A VALID answer refreshes only lastChecked and keeps the other stored
                            // fields; any other state clears the license at once.
                            if (resultInfo.state == LicenseKeyState.VALID) {
                                val currentLicenseInfo = licenseInfo.copy(
                                    lastChecked = Date().time.toString()
                                )
                                preferences.licenseInfo = (
                                    encryptLicenseInfo(currentLicenseInfo)
                                )
                                licensed = hasValidLicense(currentLicenseInfo)
                            } else {
                                AppLogger.info(
                                    TAG,
                                    "License server say license key is not valid, state: ${response.code()}"
                                )
                                clearLicense()
                            }
                        }
                    } else {
                        // Server errors and exceptions fall back to the five-day grace window
                        // instead of clearing at once.
                        AppLogger.info(TAG, "License server returned error: ${response.code()}")
                        clearIfCheckTooOld(licenseInfo)
                    }
                } catch (e: Exception) {
                    AppLogger.info(TAG, e, "Error in updateLicensingState")
                    clearIfCheckTooOld(licenseInfo)
                }
            } else {
                // A licensed flag with no stored key leaves nothing to check, so the stored info
                // is wiped.
                AppLogger.info(TAG, "License key not found, removing stored license")
                clearLicense()
            }
        } else {
            AppLogger.debug(TAG, "No license found, nothing to be done...")
        }
    }

    override fun startTrial() {
        // Writes an expiry only when no readable one exists, so calling again does not extend the
        // trial.
        if (!hasTrialExpiry()) {
            val trialLength = getTrialLengthDays()
                ?: throw IllegalArgumentException("No trial length found")
            // The expiry is now plus 14 days in epoch millis, stored as a decimal string to match
            // readTrialExpiry's toLongOrNull.
            val trialExpiry = org.joda.time.DateTime()
                .plusDays(trialLength)
                .millis
                .toString()
            // A null cipher result is stored as an empty string, which readTrialExpiry treats as
            // no trial.
            val encrypted = trialCipher.encrypt(trialExpiry).orEmpty()
            preferences.trialExpiry = encrypted
        }
    }

    private fun hasValidLicense(licenseInfo: LicenseInfo): Boolean {
        // Status must equal the decrypted string OK, as written by the activate and validate
        // paths.
        return licenseInfo.licenseKey != null && licenseInfo.status == "OK"
    }

    private fun readTrialExpiry(): Long? {
        val expiryValue = preferences.trialExpiry
        if (expiryValue.isBlank()) return null
        // Blank storage, a null decrypt result or a non-numeric value all give null, meaning no
        // trial.
        return trialCipher.decrypt(expiryValue)?.toLongOrNull()
    }

    private fun clearLicense() {
        // Overwrites the stored info with a default LicenseInfo and drops the in-memory flag, so
        // both agree on unlicensed.
        preferences.licenseInfo = (
            encryptLicenseInfo(LicenseInfo())
        )
        licensed = false
    }

    private fun clearIfCheckTooOld(licenseInfo: LicenseInfo) {
        // Check if last checked is more than 5 days ago
        val lastCheckDate =
            Instant.ofEpochMilli(licenseInfo.lastChecked?.toLongOrNull() ?: 0L)
        // A missing or unparsable lastChecked becomes epoch 0 and is always too old. A check made
        // 4 days ago keeps the license, and one made 6 days ago clears it.
        if (lastCheckDate.isBefore(Instant.now().minus(5, ChronoUnit.DAYS))) {
            AppLogger.info(TAG, "License key check too old, removing license info")
            clearLicense()
        } else {
            AppLogger.info(TAG, "Previous license key check valid, do nothing...")
        }
    }

    /**
     * Each non-null field is encrypted separately and nulls stay null, so decryptLicenseInfo can
     * reverse it field by field.
     */
    private fun encryptLicenseInfo(licenseInfo: LicenseInfo): LicenseInfo {
        return LicenseInfo(
            licenseKey = licenseInfo.licenseKey?.let { encryptionService.encrypt(it) },
            lastChecked = licenseInfo.lastChecked?.let { encryptionService.encrypt(it) },
            updatesExpires = licenseInfo.updatesExpires?.let { encryptionService.encrypt(it) },
            status = licenseInfo.status?.let { encryptionService.encrypt(it) }
        )
    }

    private fun decryptLicenseInfo(licenseInfo: LicenseInfo): LicenseInfo {
        return LicenseInfo(
            licenseKey = licenseInfo.licenseKey?.let { encryptionService.decrypt(it) },
            lastChecked = licenseInfo.lastChecked?.let { encryptionService.decrypt(it) },
            updatesExpires = licenseInfo.updatesExpires?.let { encryptionService.decrypt(it) },
            status = licenseInfo.status?.let { encryptionService.decrypt(it) }
        )
    }
    
    companion object {
        /**
         * Read through getTrialLengthDays when startTrial computes the expiry.
         */
        private const val TRIAL_LENGTH_DAYS = 14
        /**
         * Sent as productId on every activate, deactivate and check call.
         */
        private const val PRODUCT_ID = "foldersync_desktop"
        private val TAG = "LicenseKeyManager"
    }
}
