package dk.ixmerex.foldersync.database.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/** One named application setting kept in the database (e.g. the encrypted database key), unique by [name]. */
@DatabaseTable(tableName = "settings")
data class Setting(
    @DatabaseField(id = true)
    var name: String = "",
    @DatabaseField
    var value: String? = null,
)
