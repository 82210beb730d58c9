package dk.ixmerex.foldersync.database.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import dk.ixmerex.android.providers.enums.CloudClientType
import java.util.Date

/**
 * A storage account that folder pairs and the file manager reach through its [type]'s client. The built-in
 * "Local filesystem" account is a system account ([isSystemAccount]). Cloud accounts keep their sign-in here:
 * [loginName]/[password] for types that use them, and the OAuth [accessToken], [refreshToken] and their expiry.
 */
@DatabaseTable(tableName = "accounts")
data class Account(
    @DatabaseField(generatedId = true)
    var id: Int = 0,
    @DatabaseField(canBeNull = false)
    var name: String = "",
    @DatabaseField(canBeNull = false)
    var type: CloudClientType = CloudClientType.LocalStorage,
    @DatabaseField
    var loginName: String? = null,
    @DatabaseField
    var password: String? = null,
    @DatabaseField
    var accessToken: String? = null,
    @DatabaseField
    var refreshToken: String? = null,
    @DatabaseField
    var tokenExpiresAt: Date? = null,
    @DatabaseField
    var isSystemAccount: Boolean = false,
    @DatabaseField
    var sortIndex: Int = 0,
    @DatabaseField
    var createdDate: Date? = null,
)
