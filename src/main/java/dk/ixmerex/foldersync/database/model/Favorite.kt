package dk.ixmerex.foldersync.database.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/** A folder the user bookmarked in the file manager: [path] on the account [accountId]. */
@DatabaseTable(tableName = "favorites")
data class Favorite(
    @DatabaseField(generatedId = true)
    var id: Int = 0,
    @DatabaseField
    var accountId: Int = 0,
    @DatabaseField
    var name: String = "",
    @DatabaseField(canBeNull = false)
    var path: String = "",
)
