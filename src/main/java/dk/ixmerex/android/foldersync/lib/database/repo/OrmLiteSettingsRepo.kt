/*
 * Maps the settings store onto the shared ORMLite base: each lookup and write passes straight to
 * the base's find and save.
 */
package dk.ixmerex.android.foldersync.lib.database.repo

import dk.ixmerex.android.foldersync.lib.database.DaoService
import dk.ixmerex.foldersync.database.model.Setting
import dk.ixmerex.foldersync.database.repo.SettingRepository

/** The named settings in SQLite, keyed by name. */
class OrmLiteSettingsRepo(daoService: DaoService) :
    OrmLiteRepo<Setting, String>(daoService, Setting::class.java),
    SettingRepository {
    /**
     * The name itself is the key handed to find.
     */
    override fun getByName(name: String): Setting? = find(name)

    override fun upsert(setting: Setting) {
        // Any value save returns is dropped.
        save(setting)
    }
}
