package dk.ixmerex.foldersync.licensekey

import dk.ixmerex.foldersync.licensekey.domain.LicenseInstallInfoDto
import dk.ixmerex.foldersync.licensekey.domain.LicenseKeyState
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

/** The licence server's answer on a key: its [state]. */
data class LicenseKeyResponse(
    val state: LicenseKeyState,
)

/**
 * The licence server's HTTP API (Retrofit, JSON bodies): activate, check and release a key on an
 * installation ([LicenseInstallInfoDto.instanceName]) of a product version.
 */
interface LicenseKeyClient {
    @POST("api/v1/licenses/activate")
    suspend fun activate(
        @Query("productId") productId: String,
        @Query("productVersion") productVersion: String,
        @Body info: LicenseInstallInfoDto,
    ): Response<LicenseKeyResponse>

    @POST("api/v1/licenses/deactivate")
    suspend fun deactivate(
        @Query("productId") productId: String,
        @Query("productVersion") productVersion: String,
        @Body info: LicenseInstallInfoDto,
    ): Response<Unit>

    @POST("api/v1/licenses/check")
    suspend fun check(
        @Query("productId") productId: String,
        @Query("productVersion") productVersion: String,
        @Body info: LicenseInstallInfoDto,
    ): Response<LicenseKeyResponse>
}
