package dk.ixmerex.foldersync.database.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * An HTTP request sent when a sync of the v1 folder pair [folderPairId] finishes: [method] (GET, POST, PUT, ...)
 * to [url], with [body] when set (else the sync result as JSON).
 */
@DatabaseTable(tableName = "webhooks")
data class Webhook(
    @DatabaseField(generatedId = true)
    var id: Int = 0,
    @DatabaseField(index = true)
    var folderPairId: Int = 0,
    @DatabaseField
    var name: String = "",
    @DatabaseField(canBeNull = false)
    var url: String = "",
    @DatabaseField(canBeNull = false)
    var method: String = "POST",
    @DatabaseField
    var body: String? = null,
)
