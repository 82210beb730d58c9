package dk.ixmerex.foldersync.database.repo

import dk.ixmerex.foldersync.database.model.Setting

/** Named settings kept in the database (table of [Setting]). */
interface SettingRepository {
    fun getByName(name: String): Setting?

    /** Inserts [setting], or replaces the value stored under its name. */
    fun upsert(setting: Setting)
}
